/*
 * Sends drag events for a folder contents view to onFolderContentsDrop rather than to the drag
 * handler.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.DragEvent
import android.view.View

class FolderContentsDropListener(
    val common: AdapterCommon,
    val contents: AdapterCommon.ViewHolderFolderContents,
) : View.OnDragListener {

    /**
     * Returned as is, so the drop handler alone decides which drag events this view consumes.
     */
    override fun onDrag (view: View, event: DragEvent): Boolean {
        return AdapterCommon.ViewHolderFolderContents.onFolderContentsDrop(
            common,
            contents,
            view,
            event,
        )
    }

}
