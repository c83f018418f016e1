/*
 * Routes drag events over a folder unit view, with its anchor, to the shared drag handler.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.DragEvent
import android.view.View

class FolderUnitDragListener(
    val common: AdapterCommon,
    val anchor: View,
    val unit: AdapterCommon.ViewHolderFolderUnit
) : View.OnDragListener {

    /**
     * False at drag start stops further drag events reaching this view.
     */
    override fun onDrag (view: View, event: DragEvent): Boolean {
        return AdapterCommon.ViewHolderFolderUnit.onFolderUnitDrag(
            common,
            anchor,
            unit,
            view,
            event
        )
    }

}
