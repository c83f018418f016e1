package adapters.holders

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import app.widget.helpers.setTextFont
import com.obbelix.widget.stickynotes.R
import t0.A_2
import t0.Y_2

/**
 * Every row uses the same view type, itemViewType, so one adapter shows either all text options or
 * all icons.
 */
class IconPickerAdapter(
    val dataSet: List<DecorInfo>,
    val itemViewType: Int,
    val onSelect: (DecorInfo) -> Unit
) : A_2<Y_2>() {
    /**
     * -1 means no option is selected.
     */
    var selectedPosition = -1

    override fun a(): Int {
        return dataSet.size
    }

    override fun c(position: Int): Int {
        return itemViewType
    }

    override fun g(viewGroup: ViewGroup, viewType: Int): Y_2 {
        val layoutId = when (viewType) {
            // Type 0 only changes the layout; the holder class is the same as for other icon
            // types.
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

    override fun f(holder: Y_2, position: Int) {
        when (itemViewType) {
            2 -> {
                holder as PickerTextHolder
                val option = dataSet[position] as DecorInfo
                holder.label.setTextFont(option.resId, 0)
                holder.selectedMark.isVisible = holder.adapter.selectedPosition == holder.b()
            }

            else -> {
                holder as PickerIconHolder
                val option = dataSet[position] as DecorInfo
                holder.icon.setImageResource(option.resId)
                holder.icon.imageTintList =
                    if (holder.b() == 0 || holder.b() == holder.adapter.dataSet.size - 1) {
                        ColorStateList.valueOf(option.color)
                    } else null
                holder.cornerBadge.isVisible = holder.b() < 2 && holder.f == 0
                holder.checkMark.isVisible = holder.adapter.selectedPosition == holder.b()
            }
        }
    }

    fun selectById(id: Int) {
        // When no option has this id, selectedPosition becomes -1 and nothing shows as selected.
        val newPosition = dataSet.indexOfFirst { (it as DecorInfo).id == id }
        // The old position must be refreshed before it is overwritten, so its check mark is
        // cleared.
        e(selectedPosition)
        selectedPosition = newPosition
        e(selectedPosition)
    }
}
