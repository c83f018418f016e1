/*
 * Shows a group of notes as a titled header above a nested RecyclerView of its contents. bind
 * sizes the nested list from the view mode and the grid-size preference. It then either builds a
 * child NoteAdapter that shares the parent's selection and drag state, or refreshes the existing
 * one, keeping its scroll position while the row still shows the same group. The whole row and its
 * drop zone take drags through GroupDragListener in modes 0 and 1.
 */
package adapters.holders

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.holders.NoteAdapter.Companion.sortedContents
import adapters.holders.NoteAdapter.Companion.updateDragAlpha
import app.listeners.NoteActionListener
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem

class NoteGroupHolder(val adapter: NoteAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nestedList: RecyclerView = itemView.findViewById(R.id.nested_list_view)
    val titleText: TextView = itemView.findViewById(R.id.title)
    val countText: TextView = itemView.findViewById(R.id.count)
    val divider: View = itemView.findViewById(R.id.divider)
    val dropZone: View = itemView.findViewById(R.id.drop_zone)

    init {
        // Click listener for the header container
        (titleText.parent as ConstraintLayout).setOnClickListener(
            NoteActionListener(
                2,
                adapter,
                this
            )
        )

        // Drag listeners for both container and drop zone
        itemView.setOnDragListener(GroupDragListener(adapter, this, 0))
        dropZone.setOnDragListener(GroupDragListener(adapter, this, 1))

        // Long click listener for the header container
        (titleText.parent as ConstraintLayout).setOnLongClickListener(
            ItemLongClickListener(
                adapter,
                itemView,
                this,
                0
            )
        )
    }

    fun bind(weeItem: WeeItem?) {
        // A null item leaves the row as it was last bound.
        if (weeItem == null) return

        val position = bindingAdapterPosition
        updateDragAlpha(adapter, position, itemView)

        divider.visibility = View.GONE

        // The nested list uses the opposite mode: parent mode 1 gives 0, and any other mode gives
        // 1.
        val nestedViewMode = if (adapter.viewMode == 1) 0 else 1

        val params = nestedList.layoutParams as ConstraintLayout.LayoutParams
        val activity = adapter.mContext as? ActivityMain
        // Defaults to 0 when the key is unset, but to 1 when the context is not ActivityMain or
        // has no prefs. Both 1 and unknown values map to the triple ratio.
        val gridSize = activity?.sharedPrefs?.getInt("key_grid_size", 0) ?: 1

        // Mode 0 picks the grid ratio strings and any other mode the list ones; the chosen string
        // becomes the nested list's dimension ratio.
        val ratioRes: Int = if (adapter.viewMode == 0) when (gridSize) {
            0 -> R.string.group_grid_quad
            1 -> R.string.group_grid_triple
            2 -> R.string.group_grid_dbl
            3 -> R.string.group_grid_single
            else -> R.string.group_grid_triple
        } else when (gridSize) {
            0 -> R.string.group_list_quad
            1 -> R.string.group_list_triple
            2 -> R.string.group_list_dbl
            3 -> R.string.group_list_single
            else -> R.string.group_list_triple
        }
        params.dimensionRatio = adapter.mContext.getString(ratioRes)

        // The child adapter is created once per nested RecyclerView and reused when the row is
        // recycled. It receives the parent's selectedItems and drag singletons, so selection and
        // drags span both lists.
        var nestedAdapter = nestedList.adapter as? NoteAdapter
        if (nestedAdapter == null) {
            nestedAdapter = NoteAdapter(
                sortedContents(adapter, weeItem),
                nestedViewMode, false,
                adapter.mContext, adapter.folderLevel,
                adapter.selectedItems, adapter.dragItemSingleton, adapter.dragEnabledSingleton,
                true, NoteClickListener(0, adapter, this)
            )
            nestedList.adapter = nestedAdapter
        } else {
            // Capture current scroll position before updating data
            val layoutManager = nestedList.layoutManager as GridLayoutManager
            // Read before the data is replaced. It is -1 (RecyclerView.NO_POSITION) when no item
            // is fully visible, and that value, like 0, skips the restore.
            val currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            // A row recycled for another group does not keep the previous group's position.
            val sameGroup = nestedAdapter.dataSet.firstOrNull()?.container?._id == weeItem._id

            // Update data if adapter exists
            nestedAdapter.dataSet = sortedContents(adapter, weeItem)

            nestedAdapter.notifyDataSetChanged()

            // Scroll back to the previous position after a short delay; another group starts at
            // its first item.
            if (!sameGroup) {
                nestedList.scrollToPosition(0)
            } else if (currentPosition > 0) {
                nestedList.postDelayed({
                    nestedList.scrollToPosition(currentPosition)
                }, 500)
            }
        }

        titleText.text = weeItem.text
        // Counts the items that sortedContents returned for this group.
        countText.text = nestedAdapter.dataSet.size.toString()
    }
}
