/*
 * Wires the listeners for a folder row: taps, long presses and drags over the row go to shared
 * listener classes. The drop icon inside the FolderView gets its own GroupDragListener in mode 2.
 */
package adapters.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.views.FolderView
import app.listeners.ActionClickListener

/** Folder holder:
 *  - Drop handling via DragHandler (type = 0)
 */
class FolderHolder(val adapter: NoteAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val folderView: FolderView = itemView.findViewById(R.id.folder)

    init {
        itemView.setOnClickListener(ActionClickListener(adapter, this, itemView, 2))
        itemView.setOnLongClickListener(ItemLongClickListener(adapter, itemView, this, 1))
        itemView.setOnDragListener(DragHandler(adapter, itemView, this, 0))
        // The icon has its own listener, so drags over the icon are handled apart from the row's
        // DragHandler.
        folderView.findViewById<View>(R.id.drop_icon).setOnDragListener(
            GroupDragListener(
                adapter,
                this, 2
            )
        )
    }
}
