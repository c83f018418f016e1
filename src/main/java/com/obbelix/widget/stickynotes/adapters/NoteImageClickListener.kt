package com.obbelix.widget.stickynotes.adapters

import android.view.View

class NoteImageClickListener(
    val common: AdapterCommon,
    val image: AdapterCommon.ViewHolderNoteUImage,
    val anchor: View
) : View.OnClickListener {

    /**
     * anchor is bound at construction, and the clicked view is passed alongside it.
     */
    override fun onClick (view: View) {
        AdapterCommon.ViewHolderNoteUImage.onNoteImageClick(
            common,
            image,
            anchor,
            view,
        )
    }

}
