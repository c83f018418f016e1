/*
 * Shows a picker of DecorInfo entries as icon or text rows and tracks one selected position. Every
 * row uses the single itemViewType given to the constructor: 0 uses the first-icon layout, 2 a
 * text row whose label is drawn in the entry's font, and any other value the plain icon layout.
 * selectById moves the mark by refreshing the old and new rows.
 */
package adapters.holders

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.obbelix.widget.stickynotes.utils.applyFontWithStyle
import com.obbelix.widget.stickynotes.R
import androidx.recyclerview.widget.RecyclerView

class IconPickerAdapter(
    val dataSet: List<DecorInfo>,
    val itemViewType: Int,
    val onSelect: (DecorInfo) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A value of -1 means nothing is selected, so no row shows its mark.
     */
    var selectedPosition = -1

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemViewType
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId = when (viewType) {
            0 -> R.layout.picker_icon_first
            2 -> R.layout.picker_text
            else -> R.layout.picker_icon
        }
        val view =
            LayoutInflater.from(viewGroup.context).inflate(layoutId, viewGroup, false)
        return when (viewType) {
            0 -> PickerIconHolder(this, view)
            2 -> PickerTextHolder(this, view)
            else -> PickerIconHolder(this, view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (itemViewType) {
            2 -> {
                holder as PickerTextHolder
                val option = dataSet[position]
                holder.label.applyFontWithStyle(option.resId, 0)
                holder.selectedMark.isVisible = holder.adapter.selectedPosition == holder.bindingAdapterPosition
            }

            else -> {
                holder as PickerIconHolder
                val option = dataSet[position]
                holder.icon.setImageResource(option.resId)
                // Only the first and last entries are tinted with their color. With 6 entries,
                // positions 0 and 5 are tinted and positions 1 to 4 get a null tint, which also
                // clears any tint left on a recycled view.
                holder.icon.imageTintList =
                    if (holder.bindingAdapterPosition == 0 || holder.bindingAdapterPosition == holder.adapter.dataSet.size - 1) {
                        ColorStateList.valueOf(option.color)
                    } else null
                // The corner badge appears only on positions 0 and 1, and only in view type 0.
                holder.cornerBadge.isVisible = holder.bindingAdapterPosition < 2 && holder.itemViewType == 0
                holder.checkMark.isVisible = holder.adapter.selectedPosition == holder.bindingAdapterPosition
            }
        }
    }

    fun selectById(id: Int) {
        val newPosition = dataSet.indexOfFirst { it.id == id }
        // The old row is refreshed before selectedPosition changes so that it rebinds without its
        // mark, and the second call draws the mark on the new row.
        notifyItemChanged(selectedPosition)
        selectedPosition = newPosition
        notifyItemChanged(selectedPosition)
    }
}
