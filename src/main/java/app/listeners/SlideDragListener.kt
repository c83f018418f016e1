/*
 * Slides a view into place while a "weenote" drag is in progress. At start it animates
 * translationY to 0 over 300 ms, and when the drag ends it slides the view back down by 1000
 * pixels.
 */
package app.listeners

import android.view.DragEvent
import android.view.View

class SlideDragListener : View.OnDragListener {
    override fun onDrag(view: View, event: DragEvent): Boolean {
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                if (event.clipDescription?.label != "weenote") return false
                view.animate().translationY(0f).setDuration(300).start()
            }
            DragEvent.ACTION_DRAG_ENDED -> view.animate().translationY(1000f).setDuration(300).start()
        }
        return true
    }
}
