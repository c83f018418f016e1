/*
 * Packages a call to onNoteImageRunnable for one note image holder as a Runnable.
 */
package com.obbelix.widget.stickynotes.adapters

class NoteImageRunnable(val image: AdapterCommon.ViewHolderNoteUserImage): Runnable {

    override fun run () {
        AdapterCommon.ViewHolderNoteUserImage.onNoteImageRunnable(image)
    }

}
