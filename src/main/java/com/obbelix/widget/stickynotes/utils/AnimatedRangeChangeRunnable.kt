/*
 * Replays a layout animation over a range of list rows when run.
 */
package com.obbelix.widget.stickynotes.utils

import androidx.recyclerview.widget.RecyclerView

/**
 * Runs later as a posted task; the !! throws if no adapter is attached to the list by then.
 */
class AnimatedRangeChangeRunnable(
    private val recyclerView: RecyclerView,
    private val fromPosition: Int,
    private val toPosition: Int
) : Runnable {
    /**
     * Positions are inclusive: 2 to 5 notifies 4 items, and equal positions notify one.
     */
    override fun run() {
        recyclerView.scheduleLayoutAnimation()
        // Animation is scheduled first so the rebind it triggers is animated; the second argument
        // is an item count, fromPosition through toPosition.
        recyclerView.adapter!!.notifyItemRangeChanged(
            fromPosition,
            toPosition - fromPosition + 1
        )
    }
}
