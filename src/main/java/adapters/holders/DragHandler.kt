/*
 * Handles drag-and-drop events for one row of a NoteAdapter list, so that the dragged item can be
 * dropped onto another row and moved there. The constructor's type picks a branch: 0 is a folder
 * row, 1 a note row, 2 a note layout row, and any other value uses a generic branch. Every branch
 * follows the same steps and differs only in the holder class it casts to. The dragged item comes
 * from adapter.getDragItem(), and the move itself is passed to ActivityMain.moveItemToPosition.
 */
package adapters.holders

import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.ActivityMain

/**
 * One instance is attached to each row view. The type must match the holder's class, because
 * ENTERED and EXITED cast holder to NoteHolder for 1, NoteLayoutHolder for 2 and FolderHolder for
 * 0.
 */
class DragHandler(
    val adapter: NoteAdapter,
    val itemView: View,
    val holder: RecyclerView.ViewHolder,
    val type: Int
) : View.OnDragListener {
    /**
     * Returns the accept decision for ACTION_DRAG_STARTED and true for every other action, so a
     * drop is reported as consumed.
     */
    override fun onDrag(v: View, event: DragEvent): Boolean {
        when (type) {
            1 -> {
                when (event.action) {
                    // Only drags labelled "weenote" are accepted, and only while the adapter is not
                    // a nested one (isNested false). Returning false here means this view gets no
                    // further events for that drag.
                    DragEvent.ACTION_DRAG_STARTED ->
                        return "weenote" == event.clipDescription?.label && !adapter.isNested
                    // Dims this row to 0.3 while the drag hovers over it. The row holding the
                    // dragged item itself is skipped, found by comparing the adapter's data at the
                    // holder's current position with the drag item using !=.
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        val noteHolder = holder as NoteHolder
                        if (adapter.dataSet[noteHolder.bindingAdapterPosition] != adapter.getDragItem()) {
                            itemView.alpha = 0.3f
                        }
                    }
                    // Restores full opacity on leaving, with the same check so the dragged item's
                    // own row keeps its alpha.
                    DragEvent.ACTION_DRAG_EXITED -> {
                        val noteHolder = holder as NoteHolder
                        if (adapter.dataSet[noteHolder.bindingAdapterPosition] != adapter.getDragItem()) {
                            itemView.alpha = 1.0f
                        }
                    }
                    // The drop target's current adapter position becomes the destination index;
                    // dropping on the fourth row passes 3 together with the dragged item. When the
                    // adapter's context is not an ActivityMain, the drop is still consumed but
                    // nothing moves.
                    DragEvent.ACTION_DROP -> {
                        val dropIndex = holder.bindingAdapterPosition

                        val ctx = adapter.mContext
                        if (ctx is ActivityMain) {
                            ctx.moveItemToPosition(dropIndex, adapter.getDragItem())
                        }
                    }
                    // Every row that accepted the drag receives this when the drag finishes, with
                    // or without a drop, so any dimming left from ENTERED is cleared here.
                    DragEvent.ACTION_DRAG_ENDED -> itemView.alpha = 1.0f
                }
            }
            2 -> {
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED ->
                        return "weenote" == event.clipDescription?.label && !adapter.isNested
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        val noteHolder = holder as NoteLayoutHolder
                        if (adapter.dataSet[noteHolder.bindingAdapterPosition] != adapter.getDragItem()) {
                            itemView.alpha = 0.3f
                        }
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        val noteHolder = holder as NoteLayoutHolder
                        if (adapter.dataSet[noteHolder.bindingAdapterPosition] != adapter.getDragItem()) {
                            itemView.alpha = 1.0f
                        }
                    }
                    DragEvent.ACTION_DROP -> {
                        val dropIndex = holder.bindingAdapterPosition

                        val ctx = adapter.mContext
                        if (ctx is ActivityMain) {
                            ctx.moveItemToPosition(dropIndex, adapter.getDragItem())
                        }
                    }
                    DragEvent.ACTION_DRAG_ENDED -> itemView.alpha = 1.0f
                }
            }
            // Folder rows take the same steps; a drop onto a folder row only passes its position
            // to moveItemToPosition, just as the note branches do.
            0 -> {
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED ->
                        return "weenote" == event.clipDescription?.label && !adapter.isNested
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        val folderHolder = holder as FolderHolder
                        if (adapter.dataSet[folderHolder.bindingAdapterPosition] != adapter.getDragItem()) {
                            itemView.alpha = 0.3f
                        }
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        val folderHolder = holder as FolderHolder
                        if (adapter.dataSet[folderHolder.bindingAdapterPosition] != adapter.getDragItem()) {
                            itemView.alpha = 1.0f
                        }
                    }
                    DragEvent.ACTION_DROP -> {
                        val dropFolderIndex = holder.bindingAdapterPosition

                        val ctx = adapter.mContext
                        if (ctx is ActivityMain) {
                            ctx.moveItemToPosition(dropFolderIndex, adapter.getDragItem())
                        }
                    }
                    DragEvent.ACTION_DRAG_ENDED -> itemView.alpha = 1.0f
                }
            }
            else -> {
                // Fallback for other type values; there is no cast here, so any holder class
                // works.
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED ->
                        return "weenote" == event.clipDescription?.label && !adapter.isNested
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        if (adapter.dataSet[holder.bindingAdapterPosition] != adapter.getDragItem()) {
                            itemView.alpha = 0.3f
                        }
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        if (adapter.dataSet[holder.bindingAdapterPosition] != adapter.getDragItem()) {
                            itemView.alpha = 1.0f
                        }
                    }
                    DragEvent.ACTION_DROP -> {
                        val dropIndex = holder.bindingAdapterPosition

                        val ctx = adapter.mContext
                        if (ctx is ActivityMain) {
                            ctx.moveItemToPosition(dropIndex, adapter.getDragItem())
                        }
                    }
                    DragEvent.ACTION_DRAG_ENDED -> itemView.alpha = 1.0f
                }
            }
        }
        return true
    }
}
