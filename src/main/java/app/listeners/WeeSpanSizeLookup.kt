package app.listeners

import androidx.recyclerview.widget.GridLayoutManager
import app.widget.helpers.hasNoPassword
import com.obbelix.widget.stickynotes.data.models.WeeItem

class WeeSpanSizeLookup(val fragment: NotesFragment) : GridLayoutManager.SpanSizeLookup() {

    /**
     * Folders without a password fill the whole row while nested items are shown. Null items and
     * everything else take one span.
     */
    override fun getSpanSize(position: Int): Int {
        val item = fragment.adapter!!.items[position] as WeeItem?
        if (item != null && item.isFolder && item.hasNoPassword()) {
            val adapter = fragment.adapter
            if (adapter != null && adapter.showNested) return fragment.spanCount
        }
        return 1
    }
}
