/* Stand-in for Amazon Publisher Services (com.amazon.device.ads, not served by Maven Central): called members only; every bid request answers "no fill". */
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdResponse {
    private final Bundle renderingBundle = new Bundle();

    public Bundle getRenderingBundle() {
        return renderingBundle;
    }
}
