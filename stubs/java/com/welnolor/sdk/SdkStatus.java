/* Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven Central): called members only. */
package com.welnolor.sdk;

import android.app.Application;

/** Whether the SDK (and with it the Mintegral network) finished initialising in this process. */
public final class SdkStatus {
    private SdkStatus() {
    }

    public static boolean isInitialized(Application application) {
        return ADP.isInitSuccess();
    }
}
