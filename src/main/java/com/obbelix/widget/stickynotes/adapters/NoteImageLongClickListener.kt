/*
 * Routes long presses on a note image view, plus an anchor view, to onNoteImageLongClick.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class NoteImageLongClickListener(
    val common: AdapterCommon,
    val anchor: View,
    val image: AdapterCommon.ViewHolderNoteUserImage,
) : View.OnLongClickListener {

    /**
     * A true result consumes the long press.
     */
    override fun onLongClick (view: View): Boolean {
        return AdapterCommon.ViewHolderNoteUserImage.onNoteImageLongClick(
            common,
            anchor,
            image,
            view,
        )
    }

}
