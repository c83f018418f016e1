/*
 * Both lifecycle hooks are empty. Opening the database therefore never creates tables, and a
 * version change leaves the schema as it was.
 */
package app.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the old database "myDB" only to read its table "prefs" once (see MenuActionHandler); it
 * creates and upgrades nothing.
 */
class NoteDbHelper(
    context: Context?,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
