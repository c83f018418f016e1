/*
 * A mutable holder shared between the fragment and the AutoScrollRunnable it posts.
 */
package app.listeners

/**
 * Auto-scroll state of a NotesFragment while a drag hovers an edge view: direction is -1 or 1
 * (the axis comes from the adapter's viewMode), stopped ends the scroll loop.
 */
class ScrollState {
    var direction: Int = 0
    var stopped: Boolean = false
}
