/*
 * Forwards a nested item's click to the parent adapter's toggleSelection, together with the nested
 * list's adapter as read at click time. That adapter is null when the nested list holds another
 * adapter type.
 */
package adapters.holders

import android.view.View
import com.obbelix.widget.stickynotes.data.WeeItem

/**
 * Click on an item of a group's nested list (kind 0, the only kind): goes to the parent adapter,
 * which toggles the selection in the nested adapter showing the item, or opens the item.
 */
class NoteClickListener(val kind: Int, val adapter: NoteAdapter, val holder: NoteGroupHolder) : (WeeItem, View) -> Unit {
    override fun invoke(item: WeeItem, view: View) {
        adapter.toggleSelection(view, item, holder.nestedList.adapter as? NoteAdapter)
    }
}
