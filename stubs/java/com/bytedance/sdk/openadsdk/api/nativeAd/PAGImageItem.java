/* Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served by Maven Central): called members only; every load answers "no fill". */
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGImageItem {
    private final String imageUrl;

    public PAGImageItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
