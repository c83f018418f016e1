/*
 * Records each moveTo, lineTo, quadTo and addCircle call made on this Path, so restorePath can
 * replay the same geometry later. Every overridden method appends an action in call order, adds
 * its coordinates to the point set and then forwards to the base Path. restorePath walks the
 * actions and calls the base methods directly, so replaying adds no new actions or points.
 */
package com.obbelix.widget.stickynotes.views

import android.graphics.Path
import android.graphics.PointF

public class SPath : Path() {

    private val actions = mutableListOf<PathAction>()
    /**
     * A set, so points that compare equal by x and y are held once. Only call coordinates are
     * kept, so a circle contributes its centre and no point on its edge.
     */
    private val _points = mutableSetOf<PointF>()
    /**
     * A read-only view of the same set, so it reflects later drawing calls.
     */
    public val points: Set<PointF>
    get() = _points

    public override fun moveTo(x: Float, y: Float) {
        val action = ActionMove(x, y)
        actions += action
        _points += PointF(x, y)
        super.moveTo(x, y)
    }

    public override fun lineTo(x: Float, y: Float) {
        val action = ActionLine(x, y)
        actions += action
        _points += PointF(x, y)
        super.lineTo(x, y)
    }

    public override fun addCircle(x: Float, y: Float, radius: Float, dir: Direction) {
        val action = ActionCircle(x, y, radius, dir)
        actions += action
        _points += PointF(x, y)
        super.addCircle(x, y, radius, dir)
    }

    public override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        val action = ActionQuad(x1, y1, x2, y2)
        actions += action
        // Both the control point and the end point go into the set, so a single quad adds up to
        // two points.
        _points += PointF(x1, y1)
        _points += PointF(x2, y2)
        super.quadTo(x1, y1, x2, y2)
    }

    /**
     * Appends to whatever geometry the Path already holds, because nothing is reset first. The
     * dir!! is reached only for ADD_CIRCLE, the one action type built with a non-null direction.
     */
    public fun restorePath() {
        actions.forEach {
            when (it.type) {
                PathAction.PathActionType.LINE_TO -> { super.lineTo(it.x, it.y) }
                PathAction.PathActionType.ADD_CIRCLE -> { super.addCircle(it.x, it.y, it.radius, it.dir!!) }
                PathAction.PathActionType.MOVE_TO -> { super.moveTo(it.x, it.y) }
                PathAction.PathActionType.QUAD_TO -> { super.quadTo(it.x, it.y, it.x2, it.y2) }
            }
        }
    }

    /**
     * Fields that an action type does not use read as 0f or null. For QUAD_TO, x and y are the
     * control point and x2 and y2 are the end point.
     */
    interface PathAction {
        enum class PathActionType {
            LINE_TO,
            MOVE_TO,
            ADD_CIRCLE,
            QUAD_TO
        }

        val x: Float
        val y: Float
        val x2: Float
        val y2: Float
        val radius: Float
        val dir: Direction?
        val type: PathActionType
    }

    public inner class ActionMove(private val _x: Float, private val _y: Float) : PathAction {
        public override val x: Float
            get() = _x

        public override val y: Float
            get() = _y

        public override val x2: Float
            get() = 0.0f

        public override val y2: Float
            get() = 0.0f

        public override val radius: Float
            get() = 0.0f

        public override val dir: Direction?
            get() = null

        public override val type = PathAction.PathActionType.MOVE_TO
    }

    public inner class ActionLine(private val _x: Float, private val _y: Float) : PathAction {
        public override val x: Float
            get() = _x

        public override val y: Float
            get() = _y

        public override val x2: Float
            get() = 0.0f

        public override val y2: Float
            get() = 0.0f

        public override val radius: Float
            get() = 0.0f

        public override val dir: Direction?
            get() = null

        public override val type = PathAction.PathActionType.LINE_TO
    }

    public inner class ActionCircle(private val _x: Float, private val _y: Float, private val _radius: Float, private val _dir: Direction) : PathAction {
        public override val x: Float
            get() = _x

        public override val y: Float
            get() = _y

        public override val x2: Float
            get() = 0.0f

        public override val y2: Float
            get() = 0.0f

        public override val radius: Float
            get() = _radius

        public override val dir: Direction?
            get() = _dir

        public override val type = PathAction.PathActionType.ADD_CIRCLE

    }

    public inner class ActionQuad(private val _x: Float, private val _y: Float, private val _x2: Float, private val _y2: Float) : PathAction {
        public override val x: Float
            get() = _x

        public override val y: Float
            get() = _y

        public override val x2: Float
            get() = _x2

        public override val y2: Float
            get() = _y2

        public override val radius: Float
            get() = 0.0f

        public override val dir: Direction?
            get() = null

        public override val type = PathAction.PathActionType.QUAD_TO
    }
}
