/*
 * Logs the surface lifecycle of one display view and reports whether that surface is usable:
 * created and changed report true, and destroyed reports false. The identity hash in each log line
 * ties the events to a single view instance. Because every size or format change repeats true, a
 * receiver can get true several times in a row without a false in between.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.view.SurfaceHolder
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView

private class CloudPlaybackSurfaceCallback(
    private val logger: Logger,
    private val view: DisplayManagerView,
    private val onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        logger.i(
            "CloudPlaybackSurface",
            "preview.surface.created hash=${System.identityHashCode(view)} frame=${holder.surfaceFrame}",
        )
        onPreviewSurfaceReadyChanged(true)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        logger.i(
            "CloudPlaybackSurface",
            "preview.surface.changed hash=${System.identityHashCode(view)} format=$format " +
                "width=$width height=$height",
        )
        onPreviewSurfaceReadyChanged(true)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        logger.i("CloudPlaybackSurface", "preview.surface.destroyed hash=${System.identityHashCode(view)}")
        onPreviewSurfaceReadyChanged(false)
    }
}
