/*
 * Scrolls a grid RecyclerView so the cell at scrollOffset sits horizontally centred, using a
 * dimension resource as the cell width. For example, a 1080 px screen and a 200 px cell give an
 * offset of 440.
 */
package app.widget.helpers

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridCenterRunnable(
    val recyclerView: RecyclerView,
    val offsetDimenRes: Int,
    val scrollOffset: Int,
) : Runnable {

    override fun run() {
        val cellSize = recyclerView.context.resources.getDimension(offsetDimenRes)
        val centerOffset = (recyclerView.context.resources.displayMetrics.widthPixels / 2) - (cellSize / 2)

        // Place the cell horizontally centered on screen and relayout
        (recyclerView.layoutManager as GridLayoutManager).scrollToPositionWithOffset(scrollOffset, centerOffset.toInt())
    }
}
