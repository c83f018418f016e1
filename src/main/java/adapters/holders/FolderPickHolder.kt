/*
 * Holds one folder picker row. The constructor sends the row's clicks to NoteActionListener with
 * code 3, along with the adapter and this holder. It also caches the FolderView so the adapter can
 * fill it on bind.
 */
package adapters.holders

import android.view.View
import app.listeners.NoteActionListener
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.views.FolderView
import androidx.recyclerview.widget.RecyclerView

/**
 * Row holder for FolderAdapter; clicks go through NoteActionListener with code 3.
 */
class FolderPickHolder(val adapter: FolderAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val folderView: FolderView

    init {
        itemView.setOnClickListener(NoteActionListener(3, adapter, this))
        folderView = itemView.findViewById(R.id.fView)
    }
}
