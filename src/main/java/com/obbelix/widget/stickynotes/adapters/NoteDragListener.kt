/*
 * Routes drag events over a note view, with its anchor, to onNoteDrag.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.DragEvent
import android.view.View

class NoteDragListener(
    val common: AdapterCommon,
    val anchor: View,
    val note: AdapterCommon.ViewHolderNote,
) : View.OnDragListener {

    /**
     * False at drag start stops further drag events reaching this view.
     */
    override fun onDrag (view: View, event: DragEvent): Boolean {
        return AdapterCommon.ViewHolderNote.onNoteDrag (
            common,
            anchor,
            note,
            view,
            event,
        )
    }

}
