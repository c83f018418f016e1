/*
 * Passes a cached imported file to the Realm opener, with a callback that retries it as SQLite if
 * opening fails.
 */
package com.obbelix.widget.stickynotes

import android.net.Uri
import java.io.File

internal class ImportDatabaseCallback(private val account: ActivityAccount, private val dataUri: Uri) : (File, String) -> Unit {
    override fun invoke(cachePath: File, dbname: String) {
        account.tryOpenImportedRealm(cachePath, dbname, ImportSqliteDecisionCallback(account, dataUri))
    }
}
