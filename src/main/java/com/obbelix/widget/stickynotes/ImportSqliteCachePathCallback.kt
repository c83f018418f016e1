/*
 * Opens the file named dbname inside the cache directory as a SQLite database.
 */
package com.obbelix.widget.stickynotes

import java.io.File

internal class ImportSqliteCachePathCallback(private val account: ActivityAccount) : (File, String) -> Unit {
    override fun invoke(cachePath: File, dbname: String) {
        account.tryOpenImportedSQLite(File(cachePath, "/$dbname"))
    }
}
