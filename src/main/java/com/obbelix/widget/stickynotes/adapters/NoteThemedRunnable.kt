/*
 * Packages a call to onNoteThemedRunnable for one themed note holder as a Runnable.
 */
package com.obbelix.widget.stickynotes.adapters

class NoteThemedRunnable(
    val themed: AdapterCommon.ViewHolderNoteThemed
): Runnable {

    override fun run () {
        AdapterCommon.ViewHolderNoteThemed.onNoteThemedRunnable(themed)
    }

}
