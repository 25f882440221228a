package com.pelvivio.look_cam.ppcs.media.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.SurfaceView

/**
 * The view that shows decoded frames: each display slot keeps the latest YUV420P (I420) frame
 * handed to displayVideo, and requestFrameRender draws the current one, scaled to the view, on
 * the surface. Drawing stops between onPause and onResume.
 */
class DisplayManagerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SurfaceView(context, attrs) {

    /** One display slot: the latest frame, converted to a bitmap. */
    inner class Display {
        @Volatile internal var bitmap: Bitmap? = null

        /** Drops the latest frame, so the slot draws empty until the next one arrives. */
        fun clear() {
            bitmap = null
        }

        fun displayVideo(yuv: ByteArray, width: Int, height: Int, rotation: Int) {
            if (width <= 0 || height <= 0 || yuv.size < width * height * 3 / 2) return
            val ySize = width * height
            val pixels = IntArray(ySize)
            for (j in 0 until height) for (i in 0 until width) {
                val y = yuv[j * width + i].toInt() and 0xff
                val c = (j / 2) * (width / 2) + i / 2
                val u = (yuv[ySize + c].toInt() and 0xff) - 128
                val v = (yuv[ySize + ySize / 4 + c].toInt() and 0xff) - 128
                pixels[j * width + i] = Color.rgb(
                    (y + 1.402 * v).toInt().coerceIn(0, 255),
                    (y - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255),
                    (y + 1.772 * u).toInt().coerceIn(0, 255),
                )
            }
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }
    }

    private var displays = listOf(Display())
    private var current = 0
    private var layout = 1
    private var exclusive = false
    private var videoGestureEnabled = false
    private var touchHandlingEnabled = true
    @Volatile private var paused = false

    fun setDisplayNum(count: Int) {
        displays = List(count.coerceAtLeast(1)) { Display() }
        current = current.coerceAtMost(displays.size - 1)
    }

    fun setLayout(columns: Int) {
        layout = columns.coerceAtLeast(1)
    }

    fun setExclusive(exclusive: Boolean) {
        this.exclusive = exclusive
    }

    fun setVideoGestureEnabled(enabled: Boolean) {
        videoGestureEnabled = enabled
    }

    fun setTouchHandlingEnabled(enabled: Boolean) {
        touchHandlingEnabled = enabled
    }

    fun currentDisplay(): Display = displays[current]

    fun onResume() {
        paused = false
    }

    fun onPause() {
        paused = true
    }

    /** Draws the slots' latest frames in a grid of `layout` columns (one slot fills the view). */
    fun requestFrameRender() {
        if (paused || !holder.surface.isValid) return
        val canvas = holder.lockCanvas() ?: return
        try {
            canvas.drawColor(Color.BLACK)
            val shown = if (exclusive) listOf(currentDisplay()) else displays
            val columns = if (shown.size == 1) 1 else layout
            val rows = (shown.size + columns - 1) / columns
            val cellW = width / columns
            val cellH = height / rows
            shown.forEachIndexed { index, display ->
                val frame = display.bitmap ?: return@forEachIndexed
                val left = (index % columns) * cellW
                val top = (index / columns) * cellH
                canvas.drawBitmap(frame, null, Rect(left, top, left + cellW, top + cellH), null)
            }
        } finally {
            holder.unlockCanvasAndPost(canvas)
        }
    }
}
