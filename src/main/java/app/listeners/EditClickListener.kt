/*
 * Maps each editor button to one ActivityEdit call. One class serves all buttons, and the kind
 * fixed at construction picks the action. Unknown kinds just dismiss the popups.
 */
package app.listeners

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obbelix.widget.stickynotes.ActivityEdit
import com.obbelix.widget.stickynotes.R

/**
 * Click listener of the editor's buttons; [kind] selects the action:
 * 1 save and close, 2 close the open menu, 3 show the trash popup, 4 background picker,
 * 5 holder picker, 6 text and pen tools, 7 wrench tools, 8 dismiss the popups, 9 erase the
 * drawing, 10 move the note to the trash, 11 show the share dialog, 12 toggle a style pack,
 * 13 close the style packs.
 */
class EditClickListener(val activity: ActivityEdit, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            1 -> activity.saveAndClose()
            2 -> activity.toggleMenu(activity.openedMenu)
            3 -> activity.showPopup(activity.popupTrash)
            4 -> activity.toggleMenu(activity.backgroundPicker)
            5 -> activity.toggleMenu(activity.holderPicker)
            6 -> activity.toggleMenu(activity.noteEditTools)
            7 -> activity.toggleMenu(activity.wrenchTools)
            8 -> activity.hidePopups()
            9 -> {
                // Clears both the stroke and redo lists, so redo cannot bring strokes back. It
                // also drops the bitmap and the extra content, then marks the view changed and
                // redraws it. A null draw view skips all of this but still hides the popups.
                activity.drawView?.let { drawView ->
                    drawView.strokes.clear()
                    drawView.redoStrokes.clear()
                    drawView.setImageBitmap(null)
                    drawView.hasExtra = false
                    drawView.changed = true
                    drawView.invalidate()
                }
                activity.hidePopups()
            }
            10 -> {
                activity.hidePopups()
                // The item is deleted before finish, while the activity still holds it.
                activity.realmManager.deleteItem(activity, activity.weeItem)
                // Already trashed: leaving must not save it again.
                activity.noteSaved = true
                activity.finish()
            }
            11 -> activity.showPopup(activity.shareDialog)
            12 -> {
                // Style packs follow the account: without a session they stay as they are, as the
                // main screen clears them.
                if (!activity.realmManager.hasSession()) return
                // The dot's key is the one whose image tag (key * 10) it holds.
                val styleKey = listOf(1, 2, 3, 5).firstOrNull {
                    // Keys are tried in the order 1, 2, 3, 5. The first one whose tag 10, 20, 30
                    // or 50 is found under the clicked view wins, and a view holding none of these
                    // does nothing.
                    view.findViewWithTag<View>((it * 10).toString()) != null
                } ?: return
                val styles = activity.selectedStyles
                // The set works as a toggle: a present key is removed and a missing key is added.
                if (styleKey in styles) styles.remove(styleKey) else styles.add(styleKey)
                val selected = styleKey in styles
                // Three tags per key set the dot's look: key*10 is the image alpha, key*100 the
                // label and key*1000 the status icon. For key 2 these are the tags 20, 200 and
                // 2000.
                view.findViewWithTag<ImageView>((styleKey * 10).toString())?.alpha = if (selected) 1f else 0.5f
                view.findViewWithTag<TextView>((styleKey * 100).toString())?.text =
                    activity.getString(if (selected) R.string.style_pack_enabled else R.string.style_pack_disabled)
                view.findViewWithTag<ImageView>((styleKey * 1000).toString())?.setImageResource(
                    if (selected) R.drawable.ic_style_pack_enabled else R.drawable.ic_style_pack_disabled
                )
                // Both pickers are refreshed from the same set, so their choices follow the
                // enabled packs. A null picker is skipped.
                activity.backgroundPicker?.setSelectedStyles(styles)
                activity.holderPicker?.populateItems(styles)
            }
            else -> activity.hidePopups()
        }
    }
}
