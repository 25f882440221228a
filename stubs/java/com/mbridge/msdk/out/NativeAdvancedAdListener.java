/* Stand-in for the Mintegral ads SDK (com.mbridge.msdk, not served by Maven Central): called members only; every load answers "no fill". */
package com.mbridge.msdk.out;

public interface NativeAdvancedAdListener {
    void onClick(MBridgeIds ids);

    void onClose(MBridgeIds ids);

    void onLoadFailed(MBridgeIds ids, String message);

    void onLoadSuccessed(MBridgeIds ids);

    void onLogImpression(MBridgeIds ids);

    void showFullScreen(MBridgeIds ids);

    void closeFullScreen(MBridgeIds ids);

    void onLeaveApp(MBridgeIds ids);
}
