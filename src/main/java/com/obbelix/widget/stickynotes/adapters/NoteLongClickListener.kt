/*
 * Routes long presses on a note view, plus an anchor view, to onNoteLongClick.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class NoteLongClickListener(
    val common: AdapterCommon,
    val anchor: View,
    val note: AdapterCommon.ViewHolderNote,
) : View.OnLongClickListener {

    /**
     * A true result consumes the long press.
     */
    override fun onLongClick (view: View): Boolean {
        return AdapterCommon.ViewHolderNote.onNoteLongClick(
            common,
            anchor,
            note,
            view,
        )
    }

}
