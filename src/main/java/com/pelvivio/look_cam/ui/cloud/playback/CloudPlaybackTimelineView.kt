/*
 * Draws a 24-hour timeline that scrolls under a fixed center line, with recorded segments, time
 * ticks and labels. Both the host and touch input move centerAbsoluteSecond, but host setters are
 * ignored while a drag is in progress so they cannot overwrite the user's scrub. Drags and taps
 * report through the scrub callbacks. Each draw pass reads the same state: scale, segments and the
 * current position. It paints the track and segments first, then the ticks, then the center line
 * on top.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

class CloudPlaybackTimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * This is how far the finger must travel from the down point before the gesture counts as a
     * drag instead of a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCAD8E8.toInt()
        strokeWidth = dp(1f)
        strokeCap = Paint.Cap.ROUND
    }
    private val emphasizedTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCAD8E8.toInt()
        strokeWidth = dp(2f)
        strokeCap = Paint.Cap.ROUND
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF64748B.toInt()
        textAlign = Paint.Align.CENTER
        textSize = sp(11f)
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFEAF1F9.toInt()
    }
    private val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB9DAFB.toInt()
    }
    private val selectedSegmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF79B9F2.toInt()
    }
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF30A4FD.toInt()
        strokeWidth = dp(2.25f)
        strokeCap = Paint.Cap.ROUND
    }

    private val segmentRect = RectF()
    private val trackRect = RectF()
    private var segments: List<CloudPlaybackSegmentUi> = emptyList()
    /**
     * Every write clamps this to 0..DAY_SECONDS, so 86400, the very end of the day, is reachable.
     */
    private var centerAbsoluteSecond = 0
    /**
     * This is true only from crossing the touch slop until ACTION_UP or ACTION_CANCEL.
     */
    private var dragging = false
    private var scale = CloudPlaybackTimelineScale.default
    private var downX = 0f
    /**
     * Each move shifts the center by the distance from the last applied X, not from downX.
     */
    private var lastX = 0f

    /**
     * onSecondChanged fires on every applied drag move and once on a tap. onSecondSelected fires
     * once per release.
     */
    var onSecondChanged: ((CloudPlaybackTimelineScrubPosition) -> Unit)? = null
    var onSecondSelected: ((CloudPlaybackTimelineScrubPosition) -> Unit)? = null
    /**
     * onScrubStart reports the position from before any movement. onScrubEnd fires on every
     * ACTION_UP, taps included. onScrubCancel fires only if a drag was active.
     */
    var onScrubStart: ((CloudPlaybackTimelineScrubPosition) -> Unit)? = null
    var onScrubEnd: ((CloudPlaybackTimelineScrubPosition) -> Unit)? = null
    var onScrubCancel: (() -> Unit)? = null

    val isUserScrubbing: Boolean
        get() = dragging

    /**
     * The center is kept, so zooming happens around the current second.
     */
    fun setScale(nextScale: CloudPlaybackTimelineScale) {
        if (scale == nextScale) return
        scale = nextScale
        invalidate()
    }

    /**
     * Segments are always replaced, but the center follows selectedSecond only when the user is
     * not dragging.
     */
    fun setSegments(items: List<CloudPlaybackSegmentUi>, selectedSecond: Int) {
        segments = items
        if (!dragging) {
            centerAbsoluteSecond = selectedSecond.coerceIn(0, DAY_SECONDS)
        }
        invalidate()
    }

    /**
     * This leaves the center where it is.
     */
    fun setSegments(items: List<CloudPlaybackSegmentUi>) {
        segments = items
        invalidate()
    }

    fun setCurrentSecond(second: Int) {
        if (dragging) return
        centerAbsoluteSecond = second.coerceIn(0, DAY_SECONDS)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        drawSegments(canvas)
        drawTicks(canvas)
        drawCenterLine(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This stops scrolling parents from taking over the gesture. It is released again
                // on up or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                lastX = event.x
                dragging = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Before a drag starts, lastX still equals downX, so the first applied move covers
                // the whole distance from the down point.
                val dx = event.x - lastX
                if (!dragging && abs(event.x - downX) > touchSlop) {
                    dragging = true
                    onScrubStart?.invoke(currentScrubPosition())
                }
                if (dragging) {
                    val secondPerPixel = secondsPerPx()
                    // Subtraction means dragging right brings earlier times to the center. For a
                    // 1080 px view at ThirtyMinutes, secondsPerPx is 900 / 540 ≈ 1.667, so a 30 px
                    // move right shifts the center back 50 seconds.
                    centerAbsoluteSecond = (centerAbsoluteSecond - (dx * secondPerPixel).roundToInt())
                        .coerceIn(0, DAY_SECONDS)
                    lastX = event.x
                    onSecondChanged?.invoke(currentScrubPosition())
                    invalidate()
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (!dragging) {
                    // For a tap, secondAt measures from the center before the jump, and the tapped
                    // time becomes the new center.
                    centerAbsoluteSecond = secondAt(event.x).coerceIn(0, DAY_SECONDS)
                    performClick()
                    onSecondChanged?.invoke(currentScrubPosition())
                }
                // The position is captured before dragging is cleared so both callbacks get the
                // same value.
                val position = currentScrubPosition()
                dragging = false
                onScrubEnd?.invoke(position)
                onSecondSelected?.invoke(position)
                invalidate()
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // After a cancel, the center stays wherever the drag left it, and no end or
                // selection callback fires.
                if (dragging) {
                    dragging = false
                    onScrubCancel?.invoke()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun drawSegments(canvas: Canvas) {
        val secondsPerPx = secondsPerPx()
        val selectedSecond = currentScrubPosition().second
        // The track should sit 64dp down and be 28dp tall. On short views it moves up to keep 34dp
        // below its top and 10dp below its bottom, and safeTop keeps it from rising above 0.
        val top = dp(64f).coerceAtMost(height - dp(34f))
        val bottom = (top + dp(28f)).coerceAtMost(height - dp(10f))
        val safeTop = (bottom - dp(28f)).coerceAtLeast(0f)
        val left = dp(8f)
        val blockHeight = dp(18f)
        // The 18dp blocks are centered vertically inside the 28dp track.
        val blockTop = safeTop + (dp(28f) - blockHeight) / 2f
        val blockBottom = blockTop + blockHeight
        val radius = dp(14f)
        val blockRadius = blockHeight / 2f
        trackRect.set(0f, safeTop, width.toFloat(), bottom)
        canvas.drawRoundRect(
            trackRect,
            radius,
            radius,
            trackPaint
        )

        segments.forEach { segment ->
            val segmentBegin = segment.beginSecond.coerceIn(0, DAY_SECONDS)
            // An end before the begin becomes a zero-length segment.
            val segmentEnd = segment.endSecond.coerceIn(segmentBegin, DAY_SECONDS)
            val rawStartX = xForSecond(segmentBegin, secondsPerPx)
            // Segments lying completely off either edge are skipped.
            if (xForSecond(segmentEnd, secondsPerPx) <= 0f || rawStartX >= width) return@forEach
            val startX = rawStartX.coerceIn(left, width - left)
            // The end is pushed at least 10dp past the start so short recordings stay visible,
            // then clamped to the 8dp insets. At the right edge that can pull it back to startX,
            // which the next check catches.
            val endX = xForSecond(segmentEnd, secondsPerPx)
                .coerceAtLeast(startX + dp(10f))
                .coerceIn(left, width - left)
            if (endX <= 0f || startX >= width || endX <= startX) return@forEach
            segmentRect.set(startX, blockTop, endX, blockBottom)
            canvas.drawRoundRect(
                segmentRect,
                blockRadius,
                blockRadius,
                if (selectedSecond in segmentBegin..segmentEnd) selectedSegmentPaint else segmentPaint
            )
        }
    }

    private fun drawTicks(canvas: Canvas) {
        val secondsPerPx = secondsPerPx()
        val selectedSecond = currentScrubPosition().second
        // The tick range is the visible window clipped to the day and widened out to whole minor
        // steps. For ThirtyMinutes centered at 1000: start max(0, 100) = 100, end 1900, so ticks
        // run from 60 to 1920.
        val visibleStart = (selectedSecond - scale.halfWindowSeconds).coerceAtLeast(0)
        val visibleEnd = (selectedSecond + scale.halfWindowSeconds).coerceAtMost(DAY_SECONDS)
        val minorStart = floor(visibleStart / scale.minorTickSeconds.toFloat()).toInt() * scale.minorTickSeconds
        val minorEnd = ceil(visibleEnd / scale.minorTickSeconds.toFloat()).toInt() * scale.minorTickSeconds
        val tickBottom = dp(18f)
        val tickTop = tickBottom - dp(4.5f)
        val labelY = dp(39f)

        var second = minorStart
        while (second <= minorEnd) {
            if (second in 0..DAY_SECONDS) {
                val x = xForSecond(second, secondsPerPx)
                // A 1 px tolerance keeps ticks that sit exactly on an edge.
                if (x !in -1f..(width + 1f)) {
                    second += scale.minorTickSeconds
                    continue
                }
                // Multiples of labelTickSeconds get the thicker stroke and a time label. For
                // ThirtyMinutes, that is every 600 seconds.
                val paint = if (second % scale.labelTickSeconds == 0) {
                    emphasizedTickPaint
                } else {
                    tickPaint
                }
                canvas.drawLine(x, tickTop, x, tickBottom, paint)
                if (second % scale.labelTickSeconds == 0) {
                    canvas.drawText(
                        formatLabel(second),
                        x,
                        labelY,
                        labelPaint
                    )
                }
            }
            second += scale.minorTickSeconds
        }
    }

    private fun drawCenterLine(canvas: Canvas) {
        val x = width / 2f
        // The line starts just below the label text and ends at the track bottom, computed the
        // same way as in drawSegments. Its top is capped so it never falls below that bottom.
        val top = dp(39f) + labelPaint.fontMetrics.descent
        val desiredBottom = (dp(64f).coerceAtMost(height - dp(34f)) + dp(28f)).coerceAtMost(height - dp(10f))
        canvas.drawLine(x, (top + dp(4f)).coerceAtMost(desiredBottom), x, desiredBottom, centerPaint)
    }

    private fun secondAt(x: Float): Int {
        val secondsPerPx = secondsPerPx()
        // This inverts xForSecond: the pixel offset from the center, times secondsPerPx, gives
        // seconds from centerAbsoluteSecond.
        val delta = ((x - width / 2f) * secondsPerPx).roundToInt()
        return (centerAbsoluteSecond + delta).coerceIn(0, DAY_SECONDS)
    }

    // The current position is always drawn at the horizontal center of the view.
    private fun xForSecond(second: Int, secondsPerPx: Float): Float {
        val selectedSecond = currentScrubPosition().second
        // For 1080 px at ThirtyMinutes, a second 300 after the center lands at 540 + 300 / 1.667 ≈
        // 720.
        return width / 2f + (second - selectedSecond) / secondsPerPx
    }

    // Half of the visible window spans half of the view width.
    private fun secondsPerPx(): Float {
        // The floor of 1 avoids dividing by zero before layout.
        val halfWidth = (width / 2f).coerceAtLeast(1f)
        return scale.halfWindowSeconds / halfWidth
    }

    private fun currentScrubPosition(): CloudPlaybackTimelineScrubPosition {
        return cloudPlaybackTimelineScrubPositionFromAbsoluteSecond(centerAbsoluteSecond)
    }

    private fun formatLabel(second: Int): String {
        // Exactly 86400 reads "24:00" instead of wrapping to midnight. Otherwise 5400 formats as
        // "01:30".
        if (second >= DAY_SECONDS) return "24:00"
        return String.format(
            Locale.getDefault(),
            "%02d:%02d",
            second / 3600,
            second % 3600 / 60
        )
    }

    /**
     * This converts density-independent pixels to pixels by multiplying by the screen density.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Unlike dp, this also applies the user's font scale.
     */
    private fun sp(value: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            value,
            resources.displayMetrics
        )

    private companion object {
        const val DAY_SECONDS = 24 * 60 * 60
    }
}
