/*
 * Fills the widget picker's grid when the item query first reports, or creates a new item when the
 * query is empty. The column count comes from the saved grid size and layout mode via integer
 * resources and is capped while a banner ad shows. The list is then shown through NoteAdapter,
 * with taps routed to WidgetItemClickHandler.
 */
package app.listeners

import android.content.SharedPreferences
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import app.sync.NoteSyncRepository
import adapters.holders.NoteAdapter
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import kotlin.jvm.internal.Ref

class WidgetListUpdater(
    private val items: RealmResults<WeeItem>,
    private val activity: WidgetConfigActivity,
    private val isPickFolder: Boolean,
    private val store: NoteSyncRepository,
    private val widgetId: Int,
    private val container: View,
    private val prefs: SharedPreferences,
    private val isAdActive: Ref.BooleanRef,
    private val recyclerView: RecyclerView
) : OrderedRealmCollectionChangeListener<RealmResults<WeeItem>> {
    
    override fun onChange(results: RealmResults<WeeItem>, changeSet: OrderedCollectionChangeSet) {
        // Removing all listeners first makes this a one-shot, so later database changes neither
        // rebuild the adapter nor create further items.
        items.removeAllChangeListeners()

        if (results.isEmpty()) {
            // With nothing to pick, a new item is created and saved, which also closes the screen.
            activity.createWidgetItem(widgetId, store, isPickFolder)
        } else {
            container.visibility = View.GONE
            
            val layoutMode = prefs.getInt("key_layout_direction", 0)
            val gridSize = prefs.getInt("key_grid_size", 0)
            
            // Grid sizes 1, 2 and 3 each pick their own pair of resources, and any other value,
            // including the default 0, uses the size 0 pair. Within each pair, layout mode 0 takes
            // the normal count and any other mode takes the compact one.
            var columnCount = when (gridSize) {
                2 -> if (layoutMode == 0) activity.resources.getInteger(R.integer.grid_column_count_2_normal) 
                else activity.resources.getInteger(R.integer.grid_column_count_2_compact)
                3 -> if (layoutMode == 0) activity.resources.getInteger(R.integer.grid_column_count_3_normal) 
                else activity.resources.getInteger(R.integer.grid_column_count_3_compact)
                1 -> if (layoutMode == 0) activity.resources.getInteger(R.integer.grid_column_count_1_normal) 
                else activity.resources.getInteger(R.integer.grid_column_count_1_compact)
                else -> if (layoutMode == 0) activity.resources.getInteger(R.integer.grid_column_count_0_normal) 
                else activity.resources.getInteger(R.integer.grid_column_count_0_compact)
            }
            
            val isInMultiWindowMode = activity.resources.getInteger(R.integer.multi_window_number) == 1
            
            // While the ad shows, the cap is 4 columns, or 5 in multi-window mode; for example, 6
            // becomes 4, or 5. Without an ad no cap applies.
            if (columnCount > 4 && isAdActive.element && !isInMultiWindowMode) {
                columnCount = 4
            }
            if (columnCount > 5 && isAdActive.element && isInMultiWindowMode) {
                columnCount = 5
            }

            recyclerView.adapter = NoteAdapter(
                items,
                layoutMode,
                false,
                activity,
                3,
                arrayListOf(false),
                WidgetItemClickHandler(activity, widgetId)
            )
            
            recyclerView.layoutManager = GridLayoutManager(activity, columnCount).apply {
                // Layout mode 1 scrolls vertically; any other value, including the default 0,
                // scrolls horizontally.
                orientation = if (layoutMode == 1) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL
            }
        }
    }
}
