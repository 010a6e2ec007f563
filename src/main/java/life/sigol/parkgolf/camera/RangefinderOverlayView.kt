/*
 * Draws either a centre crosshair (TILT) or two horizontal lines with the area outside them shaded
 * (POLE) over the preview region, and in POLE mode lets the user drag the lines. The line
 * positions topY and bottomY are shared state: they are set from the view height on first sizing,
 * clamped whenever imageRect is assigned, moved by touch drags, and read by onDraw and spanPixels.
 * Nothing is drawn until imageRect is set and the view has been sized once. Touches are handled
 * only in POLE mode with an imageRect present, and every line move is reported through
 * onSpanChanged.
 */
package life.sigol.parkgolf.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Draws the rangefinder overlays and lets the user drag the measurement
 * lines (pole mode).
 *
 * The view exposes the *span in view pixels* between the two pole lines via
 * [onSpanChanged]; converting that into meters is up to the owner.
 *
 * Coordinates are limited to [imageRect], the region the preview image
 * occupies inside the view.
 */
class RangefinderOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class Mode { TILT, POLE }

    var mode: Mode = Mode.TILT
        set(value) {
            field = value
            invalidate()
            // Entering POLE republishes the current span so the owner can refresh its readout
            // without waiting for a drag; switching to TILT reports nothing.
            if (value == Mode.POLE) onSpanChanged?.invoke(spanPixels)
        }

    /** Fired with the current gap between the two pole lines, in view pixels. */
    var onSpanChanged: ((Float) -> Unit)? = null

    /** Region the preview image occupies inside this view. */
    var imageRect: RectF? = null
        set(value) {
            field = value
            // Before the first sizing, clampToImage returns early, and onSizeChanged applies this
            // rect once it has set the lines.
            if (value != null) clampToImage(value)
            invalidate()
        }

    /** Pixel gap between the two pole lines. Only meaningful in POLE mode. */
    val spanPixels: Float get() = abs(bottomY - topY)

    private enum class Handle { TOP, BOTTOM }

    private val accent = Color.parseColor("#FFD24A")

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent
        strokeWidth = dp(2.5f)
        style = Paint.Style.STROKE
    }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#66FFFFFF")
        strokeWidth = dp(1f)
        style = Paint.Style.STROKE
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent
        style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = dp(13f)
        style = Paint.Style.FILL
    }
    private val labelBackground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B3000000")
        style = Paint.Style.FILL
    }
    private val shadePaint = Paint().apply {
        color = Color.parseColor("#59000000")
    }

    private var topY = 0f
    private var bottomY = 0f
    /**
     * Guards the one-time setup in onSizeChanged, so later size changes keep the user's line
     * positions.
     */
    private var initialised = false
    /**
     * The handle grabbed on ACTION_DOWN, or null when no drag is active; MOVE events are ignored
     * while it is null.
     */
    private var dragging: Handle? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!initialised && h > 0) {
            // Example: a first height of 1000 px puts the lines at 350 and 650, a span of 300 px.
            topY = h * 0.35f
            bottomY = h * 0.65f
            initialised = true
            imageRect?.let(::clampToImage)
            onSpanChanged?.invoke(spanPixels)
        }
    }

    /**
     * Pulls both lines inside the rect's vertical extent, then pushes the bottom line down to
     * restore the minimum gap, stopping at rect.bottom; with density 2 (minGap 48), lines at 100
     * and 120 in a 0..500 rect become 100 and 148. If the top line sits near the bottom edge, the
     * gap can stay below the minimum.
     */
    private fun clampToImage(rect: RectF) {
        if (!initialised) return
        topY = topY.coerceIn(rect.top, rect.bottom)
        bottomY = bottomY.coerceIn(rect.top, rect.bottom)
        val minGap = MIN_SPAN_DP * resources.displayMetrics.density
        if (abs(bottomY - topY) < minGap) {
            bottomY = (topY + minGap).coerceAtMost(rect.bottom)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mode != Mode.POLE) return false
        val rect = imageRect ?: return false
        // Only vertical distance to a line counts; the horizontal touch position is never checked.
        val touchSlop = dp(28f)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val nearTop = abs(event.y - topY) <= touchSlop
                val nearBottom = abs(event.y - bottomY) <= touchSlop
                dragging = when {
                    // When both lines are within reach, the nearer one wins and a tie goes to the
                    // top line; with lines at 300 and 340, a touch at 325 is 25 and 15 px away, so
                    // BOTTOM is chosen.
                    nearTop && (!nearBottom || abs(event.y - topY) <= abs(event.y - bottomY)) -> Handle.TOP
                    nearBottom -> Handle.BOTTOM
                    else -> null
                }
                if (dragging != null) {
                    // Keeps a scrolling parent from intercepting the MOVE events of this drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                // Returning false on ACTION_DOWN means this view receives no further events of the
                // gesture, so they go to views beneath.
                return false
            }

            MotionEvent.ACTION_MOVE -> {
                val handle = dragging ?: return false
                val minGap = MIN_SPAN_DP * resources.displayMetrics.density
                when (handle) {
                    // Each line is kept inside the image and, where the image leaves room, at least
                    // minGap away from the other line.
                    Handle.TOP -> topY = event.y.coerceIn(rect.top, maxOf(rect.top, bottomY - minGap))
                    // The maxOf and minOf keep each range non-empty, because coerceIn throws when
                    // its minimum exceeds its maximum. With density 2, topY 100 and a 0..500 rect,
                    // dragging the bottom line to 120 gives coerceIn(148, 500), which is 148.
                    Handle.BOTTOM -> bottomY = event.y.coerceIn(minOf(topY + minGap, rect.bottom), rect.bottom)
                }
                // Fires on every move event, not only when the drag ends.
                onSpanChanged?.invoke(spanPixels)
                invalidate()
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragging = dragging != null
                dragging = null
                parent?.requestDisallowInterceptTouchEvent(false)
                // Only a finished drag counts as a click; CANCEL and taps that grabbed no line
                // never click.
                if (event.actionMasked == MotionEvent.ACTION_UP && wasDragging) performClick()
                return true
            }
        }
        return false
    }

    /**
     * Adds no behaviour beyond the superclass and is paired with the onTouchEvent override.
     */
    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = imageRect ?: return
        // Until the first sizing, both line positions are still 0.
        if (!initialised) return
        when (mode) {
            Mode.TILT -> drawCrosshair(canvas, rect)
            Mode.POLE -> drawPoleLines(canvas, rect)
        }
    }

    /**
     * Each arm runs from gap to arm dp out from the centre of imageRect, leaving the centre dot
     * clear, and a faint guide continues the horizontal arm to the rect's edges.
     */
    private fun drawCrosshair(canvas: Canvas, rect: RectF) {
        val cx = rect.centerX()
        val cy = rect.centerY()
        val arm = dp(26f)
        val gap = dp(7f)

        // Split crosshair with a gap around the centre dot.
        canvas.drawLine(cx - arm, cy, cx - gap, cy, linePaint)
        canvas.drawLine(cx + gap, cy, cx + arm, cy, linePaint)
        canvas.drawLine(cx, cy - arm, cx, cy - gap, linePaint)
        canvas.drawLine(cx, cy + gap, cx, cy + arm, linePaint)
        canvas.drawCircle(cx, cy, dp(2.5f), handlePaint)

        // Horizontal reference across the frame.
        canvas.drawLine(rect.left, cy, cx - arm, cy, guidePaint)
        canvas.drawLine(cx + arm, cy, rect.right, cy, guidePaint)

        drawLabel(canvas, rect.left + dp(12f), cy - dp(16f), "여기에 폴대 밑동을 맞추세요")
    }

    private fun drawPoleLines(canvas: Canvas, rect: RectF) {
        // Dim everything outside the two lines.
        canvas.drawRect(rect.left, rect.top, rect.right, topY, shadePaint)
        canvas.drawRect(rect.left, bottomY, rect.right, rect.bottom, shadePaint)

        val cx = rect.centerX()
        canvas.drawLine(cx, topY, cx, bottomY, guidePaint)

        drawMeasureLine(canvas, rect, topY, "깃대 끝")
        drawMeasureLine(canvas, rect, bottomY, "밑동 (지면)")
    }

    private fun drawMeasureLine(canvas: Canvas, rect: RectF, y: Float, label: String) {
        canvas.drawLine(rect.left, y, rect.right, y, linePaint)
        // The circle is only a visual grip, since hit-testing in onTouchEvent uses vertical
        // distance to the whole line.
        canvas.drawCircle(rect.right - dp(24f), y, dp(11f), handlePaint)
        drawLabel(canvas, rect.left + dp(12f), y - dp(10f), label)
    }

    /**
     * The background box reaches one text size above the baseline, padding below it, and padding
     * beyond each end of the measured text width.
     */
    private fun drawLabel(canvas: Canvas, x: Float, baselineY: Float, text: String) {
        val padding = dp(6f)
        val width = labelPaint.measureText(text)
        canvas.drawRoundRect(
            x - padding,
            baselineY - labelPaint.textSize,
            x + width + padding,
            baselineY + padding,
            dp(4f),
            dp(4f),
            labelBackground
        )
        canvas.drawText(text, x, baselineY, labelPaint)
    }

    /**
     * Converts dp to pixels with the display density, for drawing sizes and for the touch slop.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    companion object {
        /**
         * Minimum pole-line gap in dp, converted to pixels each time it is used.
         */
        private const val MIN_SPAN_DP = 24f
    }
}
