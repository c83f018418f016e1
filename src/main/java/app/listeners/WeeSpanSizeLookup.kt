/*
 * Grid cells for folders whose hasPass() is false span the full row while the adapter's showNested
 * is set; every other cell takes one span.
 */
package app.listeners

import androidx.recyclerview.widget.GridLayoutManager
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.hasPass

class WeeSpanSizeLookup(val fragment: NotesFragment) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        // Null entries get span 1.
        val item = fragment.adapter!!.dataSet[position] as WeeItem?
        if (item != null && item.isFolder && !item.hasPass()) {
            val adapter = fragment.adapter
            if (adapter != null && adapter.showNested) return fragment.spanCount
        }
        return 1
    }
}
