/*
 * Gives read-only access to an existing myDB file, or null when that file is absent. onCreate and
 * onUpgrade are empty, and getDb opens the file directly instead of through the helper.
 */
package com.obbelix.widget.stickynotes.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the older database "myDB" (table "prefs", version 5 like MenuActionHandler's reader) for
 * the one-time import in tryImportSQLite; it creates and upgrades nothing.
 */
class LegacySQLiteHelper(private val context: Context) : SQLiteOpenHelper(context, "myDB", null, 5) {

    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Null when there is no old database, so none is created just to be read. The file is opened
     * as it is (not through the helper, which would first set its version to 5), so the caller's
     * version check sees the stored version.
     */
    fun getDb(): SQLiteDatabase? {
        if (!context.getDatabasePath("myDB").exists()) return null
        // Each call opens a new read-only connection, which the caller owns and must close.
        return SQLiteDatabase.openDatabase(context.getDatabasePath("myDB").path, null, SQLiteDatabase.OPEN_READONLY)
    }
}
