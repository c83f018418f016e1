/*
 * Routes taps on a folder contents view to the shared handler on ViewHolderFolderContents, along
 * with its adapter and holder.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class FolderContentsClickListener(
    val common: AdapterCommon,
    val contents: AdapterCommon.ViewHolderFolderContents,
) : View.OnClickListener {

    override fun onClick (view: View) {
        AdapterCommon.ViewHolderFolderContents.onFolderContentsClick(
            common,
            contents,
            view,
        )
    }

}
