/*
 * Shows a horizontal list of WeeItem folders, each drawn by a FolderView, and tracks one selected
 * item. A row click goes from the holder's listener to invokeClick. That method stores the item as
 * selectedItem, refreshes the new and previous rows so bind redraws their selected look, then
 * passes the item to onItemClick.
 */
package com.obbelix.widget.stickynotes.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.hasPass
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import com.obbelix.widget.stickynotes.views.FolderView

class AdapterList(var dataSet:List<WeeItem>,
                  private val mContext: Context,
                  var onItemClick: (WeeItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ViewHolderFolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener { invokeClick(adapterPosition) }
        }
        private val folderView: FolderView = view.findViewById(R.id.include)


        fun bind(item:WeeItem?) {
            // The last flag marks the row as selected when it equals selectedItem; null item
            // fields reach setup as nulls.
            folderView.setup(item?.bgColor?.parseToColorInt(),item?.text,item?.contents?.size,item?.password != null,selectedItem == item)
            // Items with user id "-1" show a home icon instead of the contents count
            if(item?.userId == "-1") {
                folderView.tvContentsCount?.visibility = View.INVISIBLE
                folderView.lock?.setImageResource(R.drawable.home_filled)
                folderView.lock?.visibility = View.VISIBLE
            }
            else {
                folderView.tvContentsCount?.visibility = View.VISIBLE
                folderView.lock?.setImageResource(R.drawable.ico_lock_locked)
                // The lock icon shows only when hasPass reports a password; otherwise it is
                // removed from the layout.
                folderView.lock?.visibility = if(item?.hasPass() == true)View.VISIBLE else View.GONE
            }
        }
    }

    var selectedItem:WeeItem? = null

    private fun invokeClick(pos:Int){
        val clicked = dataSet[pos]

        // indexOf runs before selectedItem is reassigned so that the previous row can be
        // refreshed; it gives -1 when no row matches.
        val oldIndex = dataSet.indexOf(selectedItem)

        selectedItem = dataSet[pos]

        notifyItemChanged(pos)
        notifyItemChanged(oldIndex)

        onItemClick.invoke(clicked)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_folder_unit_horizontal, viewGroup, false)

        return ViewHolderFolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ViewHolderFolder).bind(dataSet[position])
    }

    override fun getItemCount() = dataSet.size

}
