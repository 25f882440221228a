/* Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served by Maven Central): called members only; every load answers "no fill". */
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.view.View;

public interface PAGNativeAdData {
    View getMediaView();

    String getTitle();

    String getDescription();

    String getButtonText();

    PAGImageItem getIcon();

    View getAdLogoView();
}
