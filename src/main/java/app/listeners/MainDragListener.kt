/*
 * Serves as the drag listener for both the main activity and a notes fragment, with kind deciding
 * how target is cast. For kind 0, a "weenote" drag opens the main menu at start and hides it when
 * the drag ends. Any other kind makes edge views into auto-scroll zones: entering one sets the
 * fragment's scroll direction and pages once, while exiting, dropping or ending sets stopped.
 */
package app.listeners

import android.view.DragEvent
import android.view.View
import com.obbelix.widget.stickynotes.ActivityMain

class MainDragListener(private val target: Any, private val kind: Int) : View.OnDragListener {
    override fun onDrag(view: View?, event: DragEvent): Boolean {
        when (kind) {
            0 -> {
                val main = target as ActivityMain
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> {
                        val label = event.clipDescription?.label
                        if (label == "weenote") {
                            main.setMenuOpen(true)
                            return true
                        }
                        // Returning false for other labels stops further events for this drag, so
                        // such a drag neither opens nor hides the menu.
                        return false
                    }
                    DragEvent.ACTION_DRAG_ENDED -> main.hideMainMenu()
                }
                return true
            }
            else -> {
                val frag = target as NotesFragment
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> {
                        val label = event.clipDescription?.label
                        if (label == "weenote") {
                            return true
                        }
                        return false
                    }
                    // Entering an edge view starts scrolling in that view's direction.
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        // emptyView and dragTargetOne give direction -1, and gridHeader and
                        // dragTargetTwo give 1. Any other view leaves scrollState as it was.
                        if (view == frag.emptyView) {
                            frag.scrollState.direction = -1
                            frag.scrollState.stopped = false
                        } else if (view == frag.gridHeader) {
                            frag.scrollState.direction = 1
                            frag.scrollState.stopped = false
                        } else if (view == frag.dragTargetOne) {
                            frag.scrollState.direction = -1
                            frag.scrollState.stopped = false
                        } else if (view == frag.dragTargetTwo) {
                            frag.scrollState.direction = 1
                            frag.scrollState.stopped = false
                        }
                        // scrollByPage runs on every ENTERED event, including one from a view not
                        // matched above.
                        frag.scrollByPage()
                    }
                    DragEvent.ACTION_DRAG_EXITED -> frag.scrollState.stopped = true
                    // The adapter's drag state is cleared on both DROP and ENDED, so it is reset
                    // however the drag finishes.
                    DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DROP -> { frag.scrollState.stopped = true; frag.adapter?.resetDragState() }
                }
                return true
            }
        }
    }
}
