/*
 * Routes drag events on a folder contents view, with its adapter and holder, to the shared drag
 * handler.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.DragEvent
import android.view.View

class FolderContentsDragListener(
    val common: AdapterCommon,
    val contents: AdapterCommon.ViewHolderFolderContents,
) : View.OnDragListener {

    /**
     * The handler's result is returned unchanged, and false at drag start stops further drag
     * events reaching this view.
     */
    override fun onDrag (view: View, event: DragEvent): Boolean {
        return AdapterCommon.ViewHolderFolderContents.onFolderContentsDrag(
            common,
            contents,
            view,
            event,
        )
    }

}
