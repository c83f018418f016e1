/*
 * Sends drag events for a folder unit to onFolderUnitDrop; unlike the drag listener, it holds no
 * anchor view.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.DragEvent
import android.view.View

class FolderUnitDropListener(
    val common: AdapterCommon,
    val unit: AdapterCommon.ViewHolderFolderUnit
) : View.OnDragListener {

    /**
     * Returns the drop handler's result unchanged.
     */
    override fun onDrag (view: View, event: DragEvent): Boolean {
        return AdapterCommon.ViewHolderFolderUnit.onFolderUnitDrop(
            common,
            unit,
            view,
            event
        )
    }

}
