/*
 * Routes taps on a note image view to onNoteImageClick, passing the adapter, holder, anchor and
 * tapped view.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class NoteImageClickListener(
    val common: AdapterCommon,
    val image: AdapterCommon.ViewHolderNoteUserImage,
    val anchor: View
) : View.OnClickListener {

    override fun onClick (view: View) {
        AdapterCommon.ViewHolderNoteUserImage.onNoteImageClick(
            common,
            image,
            anchor,
            view,
        )
    }

}
