/* Stand-in for the Mintegral ads SDK (com.mbridge.msdk, not served by Maven Central): called members only; every load answers "no fill". */
package com.mbridge.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Never shows an ad: load only reports a failure on the main looper and the view group stays an
 * empty frame, while Mintegral's handler fetches and renders an ad into it.
 */
public class MBNativeAdvancedHandler {
    private final MBridgeIds ids;
    private final FrameLayout adViewGroup;
    private NativeAdvancedAdListener listener;

    public MBNativeAdvancedHandler(Activity activity, String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
        this.adViewGroup = new FrameLayout(activity);
    }

    public void setNativeViewSize(int width, int height) {
        adViewGroup.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    public void setCloseButtonState(MBMultiStateEnum state) {
    }

    public void setPlayMuteState(int state) {
    }

    public void autoLoopPlay(int mode) {
    }

    public void setAdListener(NativeAdvancedAdListener listener) {
        this.listener = listener;
    }

    /** Answers "no fill" on the main looper. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onLoadFailed(ids, "no fill");
            }
        });
    }

    public ViewGroup getAdViewGroup() {
        return adViewGroup;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void release() {
        listener = null;
    }
}
