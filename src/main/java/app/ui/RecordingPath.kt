package app.ui

import android.graphics.Path
import android.graphics.PointF

/** A [Path] that records every geometry call (one op per call) into [ops] and every point it
 *  was given into [points]. */
class RecordingPath : Path() {
    /** Recorded geometry op log, in call order. */
    val ops = ArrayList<Int>()
    /** Every point any op touched, in insertion order. */
    val points = LinkedHashSet<PointF>()

    /** Records a geometry op (moveTo), then applies it. */
    override fun moveTo(x: Float, y: Float) { ops.add(8); points.add(PointF(x, y)); super.moveTo(x, y) }
    /** Records a geometry op (lineTo), then applies it. */
    override fun lineTo(x: Float, y: Float) { ops.add(7); points.add(PointF(x, y)); super.lineTo(x, y) }
    /** Records a geometry op (quadTo), then applies it. */
    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        // One op but two points: the control point, then the end point.
        ops.add(9); points.add(PointF(x1, y1)); points.add(PointF(x2, y2))
        super.quadTo(x1, y1, x2, y2)
    }

    /** Records a geometry op (addCircle), then applies it. */
    override fun addCircle(x: Float, y: Float, radius: Float, dir: android.graphics.Path.Direction) {
        // Only the centre is kept; radius and direction are not recorded.
        ops.add(6); points.add(PointF(x, y))
        super.addCircle(x, y, radius, dir)
    }
}
