/*
 * Routes taps on a folder unit view to onFolderUnitClick, passing the adapter, holder, anchor and
 * tapped view.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class FolderUnitClickListener(
    val common: AdapterCommon,
    val unit: AdapterCommon.ViewHolderFolderUnit,
    val anchor: View
) : View.OnClickListener {

    override fun onClick (view: View) {
        AdapterCommon.ViewHolderFolderUnit.onFolderUnitClick(
            common,
            unit,
            anchor,
            view
        )
    }

}
