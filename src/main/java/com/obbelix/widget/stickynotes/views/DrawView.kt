/*
 * Captures single-finger drawing on top of the image the view shows and keeps it as a list of
 * finished path and paint pairs. A touch sequence builds currentPath through down and move events.
 * On up, the path is stored in strokes with the stroke or fill paint, a fresh path is started, and
 * the redo list is cleared. The pen colour, thickness and eraser setters all go through
 * rebuildPaints, and onDraw paints the stored strokes first and the in-progress path last.
 */
package com.obbelix.widget.stickynotes.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import app.network.MultiCallback
import app.storage.InvokeAction
import app.ui.PathPaintPair
import app.ui.RecordingPaint
import app.ui.RecordingPath
import kotlin.math.abs

class DrawView(context: Context, attributeSet: AttributeSet) : AppCompatImageView(context, attributeSet) {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    private var lastX = 0f
    private var lastY = 0f
    /**
     * Set on every completed stroke and never reset in this class, so callers must clear it once
     * they have consumed the change.
     */
    var changed = false
    var bgChanged = false
    /**
     * True from a down event until a move passes touchSlop; on up it decides whether the gesture
     * becomes a dot or a stroke.
     */
    private var startedAsTap = false
    /**
     * Compared per axis, so a move of 3px right and 3px down still counts as no movement.
     */
    private val touchSlop = 4f // px
    private val eraserWidth = 70f // px draw width

    private var penColor = Color.BLACK

    fun setPenColor(color: Int) {
        penColor = color
        rebuildPaints()
    }

    private var currentPath = RecordingPath()
    val strokes = ArrayList<PathPaintPair>()
    var thickness = 4f
    private var strokePaint: RecordingPaint = RecordingPaint().apply {
        isAntiAlias = true
        isDither = true
        color = penColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = thickness
    }

    var eraserMode = false

    private var fillPaint: RecordingPaint = RecordingPaint().apply {
        isAntiAlias = true
        isDither = true
        color = penColor
        style = Paint.Style.FILL
        strokeWidth = thickness / 2
    }

    var firstStrokeListener: MultiCallback<Any?>? = null

    fun hasContent() = strokes.isNotEmpty() || hasExtra

    fun setPenThickness(value: Float) {
        thickness = value
        rebuildPaints()
    }

    fun setEraser(enabled: Boolean) {
        eraserMode = enabled
        rebuildPaints()
    }

    /**
     * Builds new paint objects instead of editing the current ones, because finished strokes keep
     * references to the paints they were drawn with; mutating those paints would restyle earlier
     * strokes. In eraser mode both paints use eraserWidth and a CLEAR transfer mode, so they
     * remove pixels instead of adding colour.
     */
    fun rebuildPaints() {
        strokePaint = RecordingPaint().apply {
            isAntiAlias = true
            isDither = true
            color = penColor
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = if (eraserMode) eraserWidth else thickness
            xfermode = if (eraserMode) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
        }
        fillPaint = RecordingPaint().apply {
            isAntiAlias = true
            isDither = true
            color = penColor
            style = Paint.Style.FILL
            // The dot radius on up is derived from this width: thickness 4 gives radius 2, and
            // eraser mode gives radius 35.
            strokeWidth = if (!eraserMode) thickness else eraserWidth
            xfermode = if (eraserMode) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
        }
    }

    var hasExtra = false

    /**
     * Strokes are drawn after super so they sit above the image, in insertion order, with the live
     * path on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Re-draw completed strokes
        strokes.forEach { canvas.drawPath(it.path, it.paint) }

        // Draw current ("in-progress") stroke
        canvas.drawPath(currentPath, strokePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        bgChanged = false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false leaves the events unconsumed, so making the view non-clickable switches
        // drawing off.
        if (!isClickable) return false

        // A null event falls back to 0,0 and matches no branch below, so it is simply consumed.
        val x = event?.x ?: 0f
        val y = event?.y ?: 0f

        when (event?.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // Ignore multitouch
                return true
            }
            MotionEvent.ACTION_DOWN -> {
                // currentPath is always a fresh object here, because the up handler replaces it
                // after storing the previous one.
                currentPath.reset()
                currentPath.moveTo(x, y)
                lastX = x
                lastY = y
                startedAsTap = true
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount != 1) return true

                val dx = abs(x - lastX)
                val dy = abs(y - lastY)
                // Each accepted point adds a quadratic curve with the previous point as control
                // and the midpoint as end. From (10,10) moving to (16,12), dx is 6, so
                // quadTo(10,10,13,11) is added and (16,12) becomes the last point.
                if (dx >= touchSlop || dy >= touchSlop) {
                    currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
                    lastX = x
                    lastY = y
                    startedAsTap = false
                }

                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                changed = true
                // A new stroke ends the redo history.
                redoStrokes.clear()
                // The dot is centred on the up position and uses the fill paint, so a tap leaves a
                // filled circle rather than an empty path.
                if (startedAsTap) {
                    // Single tap/dot
                    currentPath.addCircle(x, y, fillPaint.strokeWidth / 2, Path.Direction.CW)
                    strokes.add(
                        PathPaintPair(currentPath, fillPaint)
                    )
                } else {
                    // Finish stroke
                    strokePaint.style = Paint.Style.STROKE
                    // Ends at the last accepted point, not the up position, so sub-slop movement
                    // just before lifting is dropped.
                    currentPath.lineTo(lastX, lastY)
                    strokes.add(
                        PathPaintPair(currentPath, strokePaint)
                    )
                }
                // Required because strokes now owns the previous path object; resetting it on the
                // next down would wipe the stored stroke.
                currentPath = RecordingPath()

                // Fires whenever the list holds exactly one stroke after an up, so it runs again
                // if strokes is emptied elsewhere and drawing restarts.
                if (strokes.size == 1) {
                    firstStrokeListener?.let { (it.target as InvokeAction).invoke() }
                }

                invalidate()
            }
        }
        return true
    }

    val redoStrokes = ArrayList<PathPaintPair>()

}
