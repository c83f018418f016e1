/*
 * Applies an icon picker's choice to its target; every kind takes the font path, so target must be
 * a NoteEditToolsView. The id and resource are written into fontDecor before updateFontFace is
 * called.
 */
package callbacks

import adapters.holders.DecorInfo
import com.obbelix.widget.stickynotes.views.NoteEditToolsView

/**
 * Receives the option picked in an IconPickerAdapter; [kind] selects what happens.
 * Kind 5: a font was picked in [target]'s font grid; it becomes the note's font and is applied to
 * the text and the font button.
 */
class OnSelectHandler(val target: Any?, val kind: Int) : (DecorInfo) -> Unit {
    override fun invoke(decor: DecorInfo) {
        when (kind) {
            else -> {
                val view = target as NoteEditToolsView
                view.fontDecor.id = decor.id
                view.fontDecor.resId = decor.resId
                view.updateFontFace(false)
            }
        }
    }
}
