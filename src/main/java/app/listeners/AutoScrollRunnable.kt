/*
 * One step of a drag auto-scroll loop. It checks whether the list can still move in the stored
 * direction along the axis set by viewMode: 0 is horizontal, anything else vertical. Only then,
 * and only if not stopped, it calls scrollByPage again. A null list counts as unable to scroll and
 * ends the loop.
 */
package app.listeners

/**
 * Posted by NotesFragment.scrollByPage 100 ms after each step: keeps scrolling while the drag stays
 * on the edge view and the list can still move that way.
 */
class AutoScrollRunnable(private val fragment: NotesFragment) : Runnable {
    override fun run() {
        // Read again here because the direction can change during the wait.
        val direction = fragment.scrollState.direction
        val recyclerView = fragment.recyclerView
        val scrollingPossible = if (fragment.adapter?.viewMode == 0)
            recyclerView?.canScrollHorizontally(direction) == true
        else
            recyclerView?.canScrollVertically(direction) == true
        if (scrollingPossible && !fragment.scrollState.stopped) {
            fragment.scrollByPage()
        }
    }
}
