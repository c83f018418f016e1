/*
 * Receives whether the imported file opened as Realm and acts only on failure, copying the
 * original URI back into the cache for a SQLite attempt.
 */
package com.obbelix.widget.stickynotes

import android.net.Uri

internal class ImportSqliteDecisionCallback(private val account: ActivityAccount, private val dataUri: Uri) : (Boolean) -> Unit {

    override fun invoke(opened: Boolean) {
        // not a Realm database: retry as SQLite
        if(!opened)
        {
            account.copyFileToCacheAndTryToOpenDatabase(dataUri, "import-sqlite", ImportSqliteCachePathCallback(account))
        }
    }
}
