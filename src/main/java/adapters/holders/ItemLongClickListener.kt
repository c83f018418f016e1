/*
 * Reads the row's current item from its binding position when the press happens. It passes the
 * item, the pressed view and the row to NoteAdapter.startDrag, and that call's result decides
 * whether the long press is consumed. A row whose slot holds null returns false, so the press is
 * not consumed.
 */
package adapters.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Long press on a row starts a drag of the row's item (or selection mode, see NoteAdapter.startDrag).
 * The pressed view is the drag shadow and itemView the row hidden while dragging. The kind names the
 * holder: 0 NoteGroupHolder (pressed on its header), 1 FolderHolder, 2 NoteHolder,
 * 3 NoteLayoutHolder, 4 NoteImageHolder.
 */
class ItemLongClickListener(
    val adapter: NoteAdapter,
    val itemView: View,
    val holder: RecyclerView.ViewHolder,
    val kind: Int
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val item = adapter.dataSet[holder.bindingAdapterPosition] ?: return false
        return NoteAdapter.startDrag(adapter, v, itemView, item)
    }
}
