/*
 * Decides, for each drag event on a folder row, whether the row accepts the drag and what hover
 * feedback it shows. A drop goes to NoteAdapter.handleDrop or to ActivityMain.moveItemToPosition.
 * The row's position is read from the holder on every event, so it follows rebinds. Only drags
 * whose clip label is "weenote" are accepted. When STARTED returns false, the row gets no more
 * events for that drag, and every other event returns true.
 */
package adapters.holders

import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.data.WeeItem

/**
 * Drop targets of folder rows. Kind 0: the whole NoteGroupHolder row, a drop moves the dragged item
 * into the folder (the divider marks the hover). Kind 1: the NoteGroupHolder drop zone, a drop
 * reorders. Kind 2: the drop icon of a FolderHolder, a drop moves the item into the folder; a
 * folder never takes itself nor a drop while it has a password.
 */
class GroupDragListener(
    val adapter: NoteAdapter,
    val holder: RecyclerView.ViewHolder,
    val kind: Int
) : View.OnDragListener {
    override fun onDrag(v: View, event: DragEvent): Boolean {
        val position = holder.bindingAdapterPosition
        when (kind) {
            0 -> {
                val divider = (holder as NoteGroupHolder).divider
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> return "weenote" == event.clipDescription?.label
                    // Hover feedback is skipped on the dragged item's own row, so a row never
                    // highlights as a target for itself.
                    DragEvent.ACTION_DRAG_ENTERED -> if (adapter.dataSet[position] != adapter.getDragItem()) divider.visibility = View.VISIBLE
                    DragEvent.ACTION_DRAG_EXITED -> if (adapter.dataSet[position] != adapter.getDragItem()) divider.visibility = View.GONE
                    // ENDED also reaches rows whose position is gone after the drop.
                    DragEvent.ACTION_DRAG_ENDED -> try {
                        if (adapter.dataSet[position] != adapter.getDragItem()) divider.visibility = View.GONE
                    } catch (e: Exception) {
                    }
                    DragEvent.ACTION_DROP -> {
                        // The nested list's first item is the anchor for the drop. It is null when
                        // the nested list has no NoteAdapter or is empty.
                        val firstItem = (holder.nestedList.adapter as? NoteAdapter)?.dataSet?.firstOrNull()
                        NoteAdapter.handleDrop(adapter, position, firstItem)
                    }
                }
            }
            1 -> {
                val itemView = holder.itemView
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> return "weenote" == event.clipDescription?.label
                    DragEvent.ACTION_DRAG_ENTERED -> if (adapter.dataSet[position] != adapter.getDragItem()) itemView.alpha = 0.3f
                    DragEvent.ACTION_DRAG_EXITED -> if (adapter.dataSet[position] != adapter.getDragItem()) itemView.alpha = 1f
                    DragEvent.ACTION_DRAG_ENDED -> try {
                        if (adapter.dataSet[position] != adapter.getDragItem()) itemView.alpha = 1f
                    } catch (e: Exception) {
                    }
                    // A drop on the zone reorders through the activity. If the context is not an
                    // ActivityMain, the drop does nothing.
                    DragEvent.ACTION_DROP -> (adapter.mContext as? ActivityMain)?.moveItemToPosition(position, adapter.getDragItem())
                }
            }
            else -> {
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> {
                        // Inside a nested adapter the drop icons refuse every drag.
                        if ("weenote" != event.clipDescription?.label || adapter.isNested) return false
                        val folder = adapter.dataSet[position]
                        if (folder == adapter.getDragItem() || folder?.password != null) return false
                    }
                    DragEvent.ACTION_DROP -> {
                        val folder: WeeItem? = adapter.dataSet[position]
                        // The anchor is the first of the folder's contents in the order
                        // sortedContents returns them, or null for an empty folder.
                        val firstItem = folder?.let { NoteAdapter.sortedContents(adapter, it).firstOrNull() }
                        NoteAdapter.handleDrop(adapter, position, firstItem)
                    }
                }
            }
        }
        // Kind 2 shows no hover feedback. Kinds 0 and 1 also return true for events whose feedback
        // they skip.
        return true
    }
}
