/* Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served by Maven Central): called members only; every load answers "no fill". */
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdInteractionListener {
    void onAdShowed();

    void onAdDismissed();

    void onAdClicked();
}
