/*
 * Runs when the local database handle reaches the widget configuration screen. It wires the next
 * button, tints the check container's label and starts a live query for the items the new widget
 * may show. The query's first change notification goes to WidgetListUpdater, which either fills
 * the recycler or creates a fresh item. The widget ID, preferences and ad flag given here are
 * passed on to it unchanged.
 */
package app.listeners

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.ActivityWidgetPickFolder
import com.obbelix.widget.stickynotes.R
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.utils.getContrastColor
import com.obbelix.widget.stickynotes.utils.getIntColor
import io.realm.Sort
import kotlin.jvm.internal.Ref

class FolderQueryCallback(
    private val activity: WidgetConfigActivity,
    private val nextButton: TextView,
    private val backgroundColor: String,
    private val store: NoteSyncRepository,
    private val widgetId: Int,
    private val prefs: SharedPreferences,
    private val isAdActive: Ref.BooleanRef
) : Function1<Any?, Unit> {

    /**
     * The realm argument is not read; the query is built from store instead.
     */
    override fun invoke(realm: Any?) {
        // Folder mode depends on the concrete activity class: the folder picker lists folders, and
        // any other subclass lists non-folder items.
        val isPickFolder = activity is ActivityWidgetPickFolder
        nextButton.setOnClickListener(
            NewWidgetItemClickListener(activity, isPickFolder, store, widgetId)
        )

        val recycler: RecyclerView = activity.findViewById(R.id.recycler_view)
        val container: View = activity.findViewById(R.id.settings_check_container)
        val textColor = backgroundColor.getIntColor()

        container.findViewById<TextView>(R.id.item_next_text)
            .setTextColor(textColor.getContrastColor())

        // Not deleted, not password-protected, matching kind, not inside a locked folder
        val items = store.buildUserItemsQuery()?.apply {
            isNull("dateDeleted")
            beginGroup()
            isNull("password")
            or()
            equalTo("password", "")
            endGroup()
            equalTo("isFolder", isPickFolder)
            equalTo("hasLockedParent", false)
            sort("dateCreated", Sort.DESCENDING)
        }?.findAll()

        // If the store returns no query builder, items is null, no listener is attached, and the
        // list is never filled.
        items?.addChangeListener(
            WidgetListUpdater(
                items,
                activity,
                isPickFolder,
                store,
                widgetId,
                container,
                prefs,
                isAdActive,
                recycler
            )
        )
    }
}
