/*
 * Routes long presses on a folder contents view, plus a separate anchor view, to the shared
 * handler.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class FolderContentsLongClickListener(
    val common: AdapterCommon,
    val anchor: View,
    val contents: AdapterCommon.ViewHolderFolderContents,
) : View.OnLongClickListener {

    /**
     * A true result marks the long press as consumed.
     */
    override fun onLongClick (view: View): Boolean {
        return AdapterCommon.ViewHolderFolderContents.onFolderContentsLongClick(
            common,
            anchor,
            contents,
            view,
        )
    }

}
