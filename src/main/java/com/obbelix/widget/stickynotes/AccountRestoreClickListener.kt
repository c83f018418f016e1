/*
 * Forwards any click to askToImportDatabase on the held ActivityAccount and ignores the clicked
 * view.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountRestoreClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on Restore (llRestore) does.
     */
    override fun onClick(view: View) {
        account.askToImportDatabase()
    }
}
