/*
 * Runs one deferred editor setup step, chosen by kind, once it is posted.
 */
package app.listeners

import com.obbelix.widget.stickynotes.ActivityEdit
import com.obbelix.widget.stickynotes.utils.parseToColorInt

/**
 * A posted step of the editor's setup; [kind] selects it.
 * Kind 0: the bottom toolbar has slid in; the text and pen tools open.
 * Kind 1: the colour palette is laid out; its pickers start at the note colour and report to
 * EditActionHandler kind 3.
 */
class EditRunnable(val activity: ActivityEdit, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.toggleMenu(activity.noteEditTools)
            else -> {
                // The start colour falls back to #FFD200 both when the item or its colour is
                // missing and when parsing fails.
                val color = (activity.weeItem?.bgColor ?: "#FFD200").parseToColorInt("#FFD200")
                activity.colorPalette?.setupPickers(color, "sd_last_colors", EditActionHandler(activity, 3))
            }
        }
    }
}
