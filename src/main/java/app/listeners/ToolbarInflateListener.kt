/*
 * The view is attached before the setup is posted, so the posted step finds the toolbar in place.
 * With a null parent the setup is still posted.
 */
package app.listeners

import android.view.View
import android.view.ViewGroup
import app.dispatch2.TaskRunnable
import com.obbelix.widget.stickynotes.ActivityEdit

/**
 * Receives the editor's inflated bottom toolbar: adds it to its parent and posts the toolbar
 * setup (TaskRunnable kind 9), which slides the toolbar in at its end.
 */
class ToolbarInflateListener(val activity: ActivityEdit) {
    fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        parent?.addView(view)
        view.post(TaskRunnable(9, activity, view))
    }
}
