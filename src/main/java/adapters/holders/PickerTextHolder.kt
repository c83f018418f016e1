/*
 * Holds the label and selection mark of one text picker row for IconPickerAdapter. Clicks on the
 * row go to a NoteActionListener built with code 4, the adapter and this holder.
 */
package adapters.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.listeners.NoteActionListener
import com.obbelix.widget.stickynotes.R
import androidx.recyclerview.widget.RecyclerView

class PickerTextHolder(val adapter: IconPickerAdapter, itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val label: TextView
    val selectedMark: ImageView

    init {
        itemView.setOnClickListener(NoteActionListener(4, adapter, this))

        label = itemView.findViewById(R.id.desc)
        selectedMark = itemView.findViewById(R.id.selectedImgCircleColored)
    }
}
