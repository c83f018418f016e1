/*
 * Routes long presses on a folder unit, together with an anchor view, to onFolderUnitLongClick.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View

class FolderUnitLongClickListener(
    val common: AdapterCommon,
    val anchor: View,
    val unit: AdapterCommon.ViewHolderFolderUnit,
) : View.OnLongClickListener {

    /**
     * A true result consumes the long press.
     */
    override fun onLongClick (view: View): Boolean {
        return AdapterCommon.ViewHolderFolderUnit.onFolderUnitLongClick(
            common,
            anchor,
            unit,
            view
        )
    }

}
