package com.pelvivio.look_cam.ui.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view for the media preview: fits the image, zooms with a pinch or a double tap and pans
 * while zoomed. Taps and long presses still reach the click listeners.
 */
class ZoomableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private val zoomMatrix = Matrix()
    private var scale = 1f

    // Stays false while the parent constructor runs, before the fields above are set.
    private var initialized = true

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val next = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            zoomMatrix.postScale(next / scale, next / scale, detector.focusX, detector.focusY)
            scale = next
            applyZoom()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onLongPress(e: MotionEvent) {
            performLongClick()
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (scale > MIN_SCALE) {
                resetZoom()
            } else {
                zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.x, e.y)
                scale = DOUBLE_TAP_SCALE
                applyZoom()
            }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scale <= MIN_SCALE) return false
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyZoom()
            return true
        }
    })

    /** True while the image is zoomed in, so a pager should not take horizontal drags. */
    val isZoomed: Boolean
        get() = scale > MIN_SCALE

    fun resetZoom() {
        scale = MIN_SCALE
        zoomMatrix.reset()
        scaleType = ScaleType.FIT_CENTER
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (initialized) resetZoom()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Keeps the parent pager from paging while the image is zoomed.
        parent?.requestDisallowInterceptTouchEvent(isZoomed || event.pointerCount > 1)
        return true
    }

    private fun applyZoom() {
        if (scaleType != ScaleType.MATRIX) {
            // Starts from the fitted image so the zoom grows from what is on screen.
            val base = Matrix(imageMatrix)
            base.postConcat(zoomMatrix)
            zoomMatrix.set(base)
            scaleType = ScaleType.MATRIX
        }
        imageMatrix = zoomMatrix
        if (scale <= MIN_SCALE) resetZoom()
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 5f
        const val DOUBLE_TAP_SCALE = 2.5f
    }
}
