/*
 * Records every colour, stroke width, style and transfer-mode change made through the overridden
 * setters, so restorePaint can rebuild the same Paint state later. Each setter appends a record
 * and then applies the value. restorePaint replays the records through the base class setters, so
 * the replay itself adds no records. The records are inner classes, so each one holds a reference
 * to its SPaint.
 */
package com.obbelix.widget.stickynotes.views

import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Xfermode

public class SPaint : Paint() {

    /**
     * props holds color, width and style records in call order; modeProps holds only null/non-null
     * xfermode records. Neither list is ever cleared, so each grows with every setter call.
     */
    private val props = mutableListOf<PaintProperties>()
    private val modeProps = mutableListOf<ModeProperties>()


    /**
     * Sets fixed smoothing and round joins and caps, then replays props in call order, so the last
     * write of each kind wins. For example, after setColor(red), setStrokeWidth(8f) and
     * setColor(blue), the paint ends blue and 8 wide. The mode records are replayed afterwards, so
     * they decide the final transfer mode.
     */
    public fun restorePaint() {
        isAntiAlias = true
        isDither = true
        strokeJoin = Join.ROUND
        strokeCap = Cap.ROUND
        props.forEach {
            if (it.type == PaintProperties.PaintPropType.TYPE_COLOR) {
                super.setColor(it.color)
            } else if (it.type == PaintProperties.PaintPropType.TYPE_WIDTH) {
                super.setStrokeWidth(it.width)
            } else if (it.type == PaintProperties.PaintPropType.TYPE_MODE) {
                super.setXfermode(it.xfermode)
            } else if (it.type == PaintProperties.PaintPropType.TYPE_STYLE) {
                super.setStyle(it.style)
            }
        }
        // Only null versus non-null was recorded, so any non-null transfer mode comes back as
        // PorterDuff CLEAR, and the last record decides which of the two stays.
        modeProps.forEach {
            if (it.type == ModeProperties.PaintPropType.TYPE_CLEAR) {
                val mode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                super.setXfermode(mode)
            } else if (it.type == ModeProperties.PaintPropType.TYPE_NULL) {
                super.setXfermode(null)
            }
        }
    }

    public override fun setColor(color: Int) {
        val prop = PropColor(color)
        props += prop
        super.setColor(color)
    }

    public override fun setStrokeWidth(width: Float) {
        val prop = PropWidth(width)
        props += prop
        super.setStrokeWidth(width)
    }

    public override fun setXfermode(xfermode: Xfermode?): Xfermode? {
        // Stores 0 for null and 1 otherwise; the Xfermode object passed in is not kept.
        modeProps += SXfermode(if (xfermode == null) 0 else 1)
        return super.setXfermode(xfermode)
    }

    public override fun setStyle(style: Style) {
        val prop = PropStyle(style)
        props += prop
        super.setStyle(style)
    }

    /**
     * Every record exposes all four values; each implementation returns its own value and 0, 0f or
     * null for the rest, so readers switch on type before reading a value.
     */
    interface PaintProperties {

        enum class PaintPropType {
            TYPE_COLOR,
            TYPE_WIDTH,
            TYPE_MODE,
            TYPE_STYLE
        }

        val type: PaintPropType
        val color: Int
        val width: Float
        val xfermode: Xfermode?
        val style: Style?
    }

    interface ModeProperties {

        enum class PaintPropType {
            TYPE_CLEAR,
            TYPE_NULL
        }

        val type: PaintPropType
    }

    public inner class PropWidth(private val _width: Float) : PaintProperties {

        public override val type = PaintProperties.PaintPropType.TYPE_WIDTH

        public override val width: Float
        get() = _width

        public override val color: Int
            get() = 0

        public override val xfermode: Xfermode?
            get() = null

        public override val style: Style?
            get() = null

    }

    public inner class PropStyle(private val _style: Style) : PaintProperties {
        public override val type = PaintProperties.PaintPropType.TYPE_STYLE
        public override val style: Style?
            get() = _style

        public override val color: Int
            get() = 0

        public override val width: Float
            get() = 0.0f

        public override val xfermode: Xfermode?
            get() = null
    }

    public inner class PropColor(private val _color: Int) : PaintProperties {
        public override val type = PaintProperties.PaintPropType.TYPE_COLOR

        public override val color: Int
        get() = _color


        public override val width: Float
            get() = 0.0f

        public override val xfermode: Xfermode?
            get() = null

        public override val style: Style?
            get() = null

    }

    public inner class PropXfermode(private val _xfermode: SXfermode) : PaintProperties {
        public override val type = PaintProperties.PaintPropType.TYPE_MODE
        public override val xfermode: SXfermode
            get() = _xfermode

        public override val color: Int
            get() = 0

        public override val width: Float
            get() = 0.0f

        public override val style: Style?
            get() = null
    }

    /**
     * Extends Xfermode, but only its type is read: mode 0 maps to TYPE_NULL and any other number
     * to TYPE_CLEAR.
     */
    public inner class SXfermode(private val mode: Int) : Xfermode(), ModeProperties {

        public override val type = if (mode == 0) {
            ModeProperties.PaintPropType.TYPE_NULL
        } else {
            ModeProperties.PaintPropType.TYPE_CLEAR
        }

    }
}
