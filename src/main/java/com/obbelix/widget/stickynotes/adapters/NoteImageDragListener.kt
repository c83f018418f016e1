/*
 * Routes drag events over a note image view, with its anchor, to onNoteImageDrag.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.DragEvent
import android.view.View

class NoteImageDragListener(
    val common: AdapterCommon,
    val anchor: View,
    val image: AdapterCommon.ViewHolderNoteUserImage,
) : View.OnDragListener {

    /**
     * False at drag start stops further drag events reaching this view.
     */
    override fun onDrag (view: View, event: DragEvent): Boolean {
        return AdapterCommon.ViewHolderNoteUserImage.onNoteImageDrag (
            common,
            anchor,
            image,
            view,
            event,
        )
    }

}
