/*
 * Scrolls a folder's contents list to a position fixed at construction, packaged as a Runnable.
 */
package com.obbelix.widget.stickynotes.adapters

class ScrollToPositionRunnable(
    private val contents: AdapterCommon.ViewHolderFolderContents,
    private val pos: Int
): Runnable {

    override fun run () {
        contents.rvFolderContents.scrollToPosition(pos)
    }

}
