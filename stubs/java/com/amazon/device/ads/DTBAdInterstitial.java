/* Stand-in for Amazon Publisher Services (com.amazon.device.ads, not served by Maven Central): called members only; every bid request answers "no fill". */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class DTBAdInterstitial {
    private final DTBAdInterstitialListener listener;

    public DTBAdInterstitial(Context context, DTBAdInterstitialListener listener) {
        this.listener = listener;
    }

    /** No creative can be fetched without the ad server. */
    public void fetchAd(Bundle renderingBundle) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailed(null));
    }

    public void show() {
    }
}
