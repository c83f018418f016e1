package app.ui

import android.graphics.Paint
import android.graphics.Xfermode

/** A [Paint] that records each color / style / stroke-width change into [ops] and each
 *  xfermode change into [xfermodes]. */
class RecordingPaint : Paint() {
    /** One entry per recorded paint change, in call order. */
    val ops = ArrayList<Int>()
    /** One entry per [setXfermode] call. */
    val xfermodes = ArrayList<EraserXfermode>()

    /** Records a paint-mutation op (color), then sets it. */
    override fun setColor(color: Int) { ops.add(3); super.setColor(color) }
    /** Records a paint-mutation op (style), then sets it. */
    override fun setStyle(style: android.graphics.Paint.Style) { ops.add(4); super.setStyle(style) }

    /**
     * An EraserXfermode is recorded for every call, including a null argument, and the given
     * xfermode is still applied. Recording happens before super, so an op is logged even if super
     * throws.
     */
    override fun setXfermode(xfermode: Xfermode?): Xfermode? { xfermodes.add(EraserXfermode()); return super.setXfermode(xfermode) }
    /** Records a paint-mutation op (stroke-width), then sets it. */
    override fun setStrokeWidth(width: Float) { ops.add(5); super.setStrokeWidth(width) }
}
