/*
 * Forwards the preview surface's lifecycle as a ready flag, logging each event with the display
 * view's identity hash. Creation and size or format changes report true, destruction reports
 * false.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.view.SurfaceHolder
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView

/**
 * 云录像播放页 Surface 生命周期回调。
 */
internal class CloudVideoPlayerSurfaceCallback(
    private val logger: Logger,
    private val view: DisplayManagerView,
    private val onPreviewSurfaceReadyChanged: (Boolean) -> Unit
) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        logger.d("CloudVideoPlayerSurface", "preview.surface.created hash=${System.identityHashCode(view)} frame=${holder.surfaceFrame}")
        onPreviewSurfaceReadyChanged(true)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        logger.d("CloudVideoPlayerSurface", "preview.surface.changed hash=${System.identityHashCode(view)} format=$format width=$width height=$height")
        // Reports true on every change too, so the callback can receive repeated true values and
        // must tolerate duplicates.
        onPreviewSurfaceReadyChanged(true)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        logger.d("CloudVideoPlayerSurface", "preview.surface.destroyed hash=${System.identityHashCode(view)}")
        // Android calls this before the surface is actually released, so false arrives while it
        // still exists.
        onPreviewSurfaceReadyChanged(false)
    }
}
