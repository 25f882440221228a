/* Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven Central): called members only. */
package com.welnolor.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import sg.bigo.ads.api.NativeAd;

/** The view a loaded feed ad is shown in: it holds the network's ad view or native ad. */
public class ADPFeedAdView extends FrameLayout {
    private final String style;
    private NativeAd bigoNativeAd;
    private com.google.android.gms.ads.nativead.NativeAd googleNativeAd;

    public ADPFeedAdView(Activity activity, View adView) {
        super(activity);
        this.style = null;
        if (adView != null) {
            addView(adView);
        }
    }

    public ADPFeedAdView(Activity activity, ViewGroup adViewGroup) {
        this(activity, (View) adViewGroup);
    }

    public ADPFeedAdView(Activity activity, NativeAd nativeAd, String style) {
        super(activity);
        this.style = style;
        this.bigoNativeAd = nativeAd;
    }

    public ADPFeedAdView(Activity activity, com.google.android.gms.ads.nativead.NativeAd nativeAd, String style,
                         boolean admobTemplate) {
        super(activity);
        this.style = style;
        this.googleNativeAd = nativeAd;
    }

    public void setGoogleNativeAd(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
        this.googleNativeAd = nativeAd;
    }

    /** Shows the held ad view; native ads carry no assets without an ad server, so there is nothing to draw. */
    public void render() {
        setVisibility(VISIBLE);
        requestLayout();
    }

    public void destroy() {
        removeAllViews();
        if (bigoNativeAd != null) {
            bigoNativeAd.destroy();
            bigoNativeAd = null;
        }
        googleNativeAd = null;
    }
}
