/* Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served by Maven Central): called members only; every load answers "no fill". */
package com.google.android.gms.ads;

public enum AdFormat {
    APP_OPEN_AD,
    INTERSTITIAL,
    REWARDED
}
