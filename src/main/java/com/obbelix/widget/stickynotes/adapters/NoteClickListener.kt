/*
 * Routes taps on a note view to onNoteClick, passing the adapter, holder, anchor and tapped view.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class NoteClickListener(
    val common: AdapterCommon,
    val note: AdapterCommon.ViewHolderNote,
    val anchor: View
) : View.OnClickListener {

    override fun onClick (view: View) {
        AdapterCommon.ViewHolderNote.onNoteClick(
            common,
            note,
            anchor,
            view,
        )
    }

}
