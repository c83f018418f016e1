/*
 * Routes drag events over a themed note view, with its anchor, to onNoteThemedDrag.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.DragEvent
import android.view.View

class NoteThemedDragListener(
    val common: AdapterCommon,
    val anchor: View,
    val themed: AdapterCommon.ViewHolderNoteThemed,
) : View.OnDragListener {

    /**
     * False at drag start stops further drag events reaching this view.
     */
    override fun onDrag (view: View, event: DragEvent): Boolean {
        return AdapterCommon.ViewHolderNoteThemed.onNoteThemedDrag (
            common,
            anchor,
            themed,
            view,
            event,
        )
    }

}
