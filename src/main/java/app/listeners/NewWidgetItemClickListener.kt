/*
 * Keeps the widget id, the store and the note-or-folder flag from construction. On click it passes
 * them unchanged to WidgetConfigActivity.createWidgetItem; the clicked view is not used.
 */
package app.listeners

import android.view.View
import app.sync.NoteSyncRepository

/**
 * The widget configuration screen's "new" button: creates a new note (or folder when [isPickFolder])
 * and binds it to the widget, which also finishes the activity.
 */
class NewWidgetItemClickListener(
    private val activity: WidgetConfigActivity,
    private val isPickFolder: Boolean,
    private val store: NoteSyncRepository,
    private val widgetId: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.createWidgetItem(widgetId, store, isPickFolder)
    }
}
