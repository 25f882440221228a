/* Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served by Maven Central): called members only; every load answers "no fill". */
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

/**
 * Only stores the settings and exposes just the ad unit id, whereas the SDK's class also returns
 * the format, buffer size and request.
 */
public final class PreloadConfiguration {
    private final String adUnitId;
    private final AdFormat adFormat;
    private final int bufferSize;
    private final AdRequest adRequest;

    private PreloadConfiguration(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.adFormat = builder.adFormat;
        this.bufferSize = builder.bufferSize;
        this.adRequest = builder.adRequest;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static final class Builder {
        private final String adUnitId;
        private final AdFormat adFormat;
        private int bufferSize;
        private AdRequest adRequest;

        public Builder(String adUnitId, AdFormat adFormat) {
            this.adUnitId = adUnitId;
            this.adFormat = adFormat;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder setAdRequest(AdRequest adRequest) {
            this.adRequest = adRequest;
            return this;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration(this);
        }
    }
}
