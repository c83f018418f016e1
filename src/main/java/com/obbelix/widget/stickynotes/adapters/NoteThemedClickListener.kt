/*
 * Routes taps on a themed note view to onNoteThemedClick, passing the adapter, holder, anchor and
 * tapped view.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class NoteThemedClickListener(
    val common: AdapterCommon,
    val themed: AdapterCommon.ViewHolderNoteThemed,
    val anchor: View
) : View.OnClickListener {

    override fun onClick (view: View) {
        AdapterCommon.ViewHolderNoteThemed.onNoteThemedClick(
            common,
            themed,
            anchor,
            view,
        )
    }

}
