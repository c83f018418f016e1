/*
 * Binds a list of folders to FolderPickHolder rows so the user can pick one, highlighting the row
 * whose item equals selectedItem. Because items and listener are lateinit, both must be assigned
 * before the RecyclerView first asks for a count or binds a row. Each bind passes color, title,
 * content count, password flag and selection to the folder view, then sets the count label and
 * lock icon according to whether the folder is shared.
 */
package adapters.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.hasPass
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import androidx.recyclerview.widget.RecyclerView

class FolderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    lateinit var items: ArrayList<WeeItem>
    lateinit var listener: (WeeItem) -> Unit
    var selectedItem: WeeItem? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val folderHolder = (holder as FolderPickHolder)
        val item = items[position] as WeeItem?
        val cardColor = item?.bgColor?.parseToColorInt("#FFD200")
        val title = item?.text
        val contentCount = item?.contents?.size
        val hasPass = item?.hasPass() ?: false
        val isSelected = folderHolder.adapter.selectedItem == item

        folderHolder.folderView.bindFolder(cardColor, title, contentCount, hasPass, isSelected)
        // A userId of "-1" marks the folder as shared, so the count is hidden and the lock slot
        // shows a people icon instead.
        val isShare = item?.userId?.let { it == "-1" } ?: false

        folderHolder.folderView.run {
            if (isShare) {
                tvContentsCount?.visibility = View.INVISIBLE
                lock?.setImageResource(R.drawable.ic_outline_people_alt_24px)
                lock?.visibility = View.VISIBLE
            } else {
                tvContentsCount?.visibility = View.VISIBLE
                lock?.setImageResource(R.drawable.ic_v45_lock)
                // Here the lock appears only for a non-empty password, and GONE removes it from
                // the layout rather than leaving a blank gap.
                lock?.visibility = if (item?.password?.isNotEmpty() == true) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_row_folder, viewGroup, false)
        return FolderPickHolder(this, view)
    }
}
