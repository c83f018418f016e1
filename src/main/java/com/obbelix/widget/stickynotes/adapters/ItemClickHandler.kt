/*
 * Forwards item clicks to handleItemClick along with the folder's nested adapter.
 */
package com.obbelix.widget.stickynotes.adapters

import android.view.View
import com.obbelix.widget.stickynotes.data.WeeItem

internal class ItemClickHandler(
    private val common: AdapterCommon,
    private val contents: AdapterCommon.ViewHolderFolderContents,
) : ((WeeItem, View) -> Unit) {

    override fun invoke (item: WeeItem, view: View) {
        // The adapter is read on each click, and the cast throws unless it is an AdapterCommon.
        common.handleItemClick(item, view, contents.rvFolderContents.adapter as AdapterCommon)
    }

}
