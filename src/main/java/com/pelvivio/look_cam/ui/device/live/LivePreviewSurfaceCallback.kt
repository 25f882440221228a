/*
 * Logs the preview surface lifecycle for a DisplayManagerView and reports readiness through a
 * callback: created and changed both report true, and destroyed reports false. Each log line tags
 * the view by its identity hash, so events from different view instances can be told apart.
 */
package com.pelvivio.look_cam.ui.device.live

import android.view.SurfaceHolder
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView

internal class LivePreviewSurfaceCallback(
    private val logger: Logger,
    private val view: DisplayManagerView,
    private val onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        logger.d(
            "LiveViewSurfaceHost",
            "preview.surface.created hash=${System.identityHashCode(view)} frame=${holder.surfaceFrame}",
        )
        onPreviewSurfaceReadyChanged(true)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        logger.d(
            "LiveViewSurfaceHost",
            "preview.surface.changed hash=${System.identityHashCode(view)} format=$format width=$width height=$height",
        )
        // Reported again on every format or size change, so the listener may receive true several
        // times in a row and must tolerate duplicates.
        onPreviewSurfaceReadyChanged(true)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        logger.d("LiveViewSurfaceHost", "preview.surface.destroyed hash=${System.identityHashCode(view)}")
        onPreviewSurfaceReadyChanged(false)
    }
}
