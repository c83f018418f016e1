/*
 * Packages a call to onNoteRunnable for one note holder as a Runnable.
 */
package com.obbelix.widget.stickynotes.adapters

class NoteRunnable(val note: AdapterCommon.ViewHolderNote): Runnable {

    override fun run () {
        AdapterCommon.ViewHolderNote.onNoteRunnable(note)
    }

}
