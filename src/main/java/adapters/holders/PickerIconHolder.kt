/*
 * Holds the icon, corner badge and check mark views of one icon picker row, which
 * IconPickerAdapter fills in on bind. Clicks on the whole row go to a NoteActionListener built
 * with code 5, the adapter and this holder.
 */
package adapters.holders

import android.view.View
import android.widget.ImageView
import app.listeners.NoteActionListener
import com.obbelix.widget.stickynotes.R
import androidx.recyclerview.widget.RecyclerView

class PickerIconHolder(val adapter: IconPickerAdapter, itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val icon: ImageView
    val cornerBadge: ImageView
    val checkMark: ImageView

    init {
        itemView.setOnClickListener(NoteActionListener(5, adapter, this))
        icon = itemView.findViewById(R.id.visibility)
        cornerBadge = itemView.findViewById(R.id.selectedImg)
        checkMark = itemView.findViewById(R.id.selectedImgCircleColored)
    }
}
