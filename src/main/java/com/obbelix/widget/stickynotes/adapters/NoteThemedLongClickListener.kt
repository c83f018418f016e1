/*
 * Routes long presses on a themed note view, plus an anchor view, to onNoteThemedLongClick.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class NoteThemedLongClickListener(
    val common: AdapterCommon,
    val anchor: View,
    val themed: AdapterCommon.ViewHolderNoteThemed,
) : View.OnLongClickListener {

    /**
     * A true result consumes the long press.
     */
    override fun onLongClick (view: View): Boolean {
        return AdapterCommon.ViewHolderNoteThemed.onNoteThemedLongClick(
            common,
            anchor,
            themed,
            view,
        )
    }

}
