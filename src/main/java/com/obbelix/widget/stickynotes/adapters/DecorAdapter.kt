/*
 * Lists picker entries for backgrounds or fonts, with one view type set by decorType for the whole
 * adapter. onCreateViewHolder picks a theme, font or fallback layout from that type, and
 * onBindViewHolder casts to the matching holder. selectedPos is the shared state: clicks and
 * setSelection move it and refresh the old and new rows, and bind shows the triangle only on that
 * row. Clicks report the item to onItemClick before the selection changes.
 */
package com.obbelix.widget.stickynotes.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.utils.applyFontWithStyle
import com.obbelix.widget.stickynotes.utils.DECOR_TYPE_BG as THEME
import com.obbelix.widget.stickynotes.utils.DECOR_TYPE_FONT as FONT

class DecorAdapter(private val dataSet: List<DecorItem>,
                   private val decorType:Int,
                   private val mContext: Context? = null,
                   private val onItemClick:(DecorItem) -> Unit):RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * -1 means no row is selected, so no triangle is shown.
     */
    var selectedPos = -1

    /**
     * Refreshes the previously selected row and the new one so that their triangle markers are
     * redrawn.
     */
    fun setSelection(pos: Int){
        notifyItemChanged(selectedPos)
        selectedPos = pos
        notifyItemChanged(pos)

    }

    fun setSelectionToTheme(themeId:Int) {
       // indexOfFirst gives -1 when no entry has this themeId, which clears the selection.
       val pos = dataSet.indexOfFirst {
            it.themeId == themeId
        }
        setSelection(pos)
    }

    fun updateTintItem(col:Int){
        // Only the first entry's tint changes; the list must be non-empty, since first() throws
        // otherwise.
        dataSet.first().tintColor = col
        notifyItemChanged(0)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType){
            THEME -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_picker_bg_theme, viewGroup, false)
                ViewHolderTheme(view)
            }
            FONT -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_picker_font, viewGroup, false)
                ViewHolderFont(view)
            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_picker_holder, viewGroup, false)
                ViewHolderTheme(view)
            }
        }

    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        if(getItemViewType(position) == FONT)
            (viewHolder as ViewHolderFont).bind(dataSet[position])
        else
            (viewHolder as ViewHolderTheme).bind(dataSet[position])
     }

    override fun getItemCount() = dataSet.size

    override fun getItemViewType(position: Int): Int {
        // Every position reports the same type, so one adapter never mixes theme and font cells.
        return decorType
    }

    inner class ViewHolderTheme(view: View) : RecyclerView.ViewHolder(view) {
        private val ivThumb: ImageView = view.findViewById(R.id.ivThumb)
        private val ivWrench: ImageView = view.findViewById(R.id.ivWrench)
        private val ivTriangle: ImageView = view.findViewById(R.id.ivTriangle)

        init {
            view.setOnClickListener {
                onItemClick(dataSet[adapterPosition])
                // The last entry still reports its click but never becomes the selected row;
                // clicking the selected row again changes nothing.
                if(selectedPos != adapterPosition && adapterPosition != itemCount - 1) {
                    setSelection(adapterPosition)
                }


            }
        }

        fun bind(item: DecorItem) {
            ivThumb.setImageResource(item.resId)
            // Only the first and last entries are tinted with tintColor; the rest show the image's
            // own colors.
            if(adapterPosition == 0 || adapterPosition == itemCount - 1){
                ivThumb.imageTintList = ColorStateList.valueOf(item.tintColor)
            }
            else
                ivThumb.imageTintList = null

            // The wrench appears on positions 0 and 1 only for the theme type, so fallback cells
            // never show it.
            ivWrench.visibility = if(adapterPosition < 2 && itemViewType == THEME) View.VISIBLE else View.GONE
            ivTriangle.visibility = if(selectedPos == adapterPosition) View.VISIBLE else View.GONE

        }
    }

    inner class ViewHolderFont(view: View): RecyclerView.ViewHolder(view){
        private val tvFont: TextView = view.findViewById(R.id.tvFont)
        private val ivTriangle: ImageView = view.findViewById(R.id.ivTriangle)

        init {
            view.setOnClickListener {
                onItemClick(dataSet[adapterPosition])

                // Unlike theme cells, any font entry, the last one included, can become selected.
                if(selectedPos == adapterPosition) return@setOnClickListener
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
                notifyItemChanged(adapterPosition)

            }
        }

        fun bind(item: DecorItem) {
            tvFont.applyFontWithStyle( item.resId, 0 )

            ivTriangle.visibility = if(selectedPos == adapterPosition) View.VISIBLE else View.GONE
        }

    }
}
