/* Stand-in for Amazon Publisher Services (com.amazon.device.ads, not served by Maven Central): called members only; every bid request answers "no fill". */
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdInterstitialListener {
    void onAdLoaded(View view);

    void onAdOpen(View view);

    void onAdFailed(View view);

    void onImpressionFired(View view);

    void onAdLeftApplication(View view);

    void onAdClicked(View view);

    void onAdClosed(View view);
}
