/*
 * Forwards any click to askToExportDatabase on the held ActivityAccount and ignores which view was
 * clicked.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountBackupClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on Backup (llBackup) does.
     */
    override fun onClick(view: View) {
        account.askToExportDatabase()
    }
}
