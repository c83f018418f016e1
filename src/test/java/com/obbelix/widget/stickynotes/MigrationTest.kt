/*
 * Seeds the app's old data and then starts ActivityMain from its launcher intent under
 * Robolectric, so the first start's import runs exactly as on a device. The old data is a
 * version-5 SQLite database named myDB and an old preferences file. The checks then read the
 * imported notes from the local Realm store, the new preferences and the shown list. Each test
 * clears the NoteSyncRepository singleton first, so every launch opens a new repository. The three
 * cases are a full takeover followed by a relaunch, reminders that share one time, and a start
 * with no old database.
 */
package com.obbelix.widget.stickynotes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.TEXT_ALIGN_CENTER
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 24: the first start of version 6 takes over the old settings and the old SQLite notes, once. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Milliseconds in a day, 86,400,000, used as an offset: now - day marks a note deleted
     * yesterday, and now + 2 * day places a reminder two days ahead.
     */
    private val day = 24 * 3600 * 1000L

    // The repository is a process-wide singleton: each test starts the app with a fresh one.
    @Before fun freshRepository() { NoteSyncRepository.instance = null }

    private fun launch(): ActivityMain {
        // The launcher intent starts the activity the way the home screen would; !! fails the test
        // if the manifest declares no launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
        // Runs the tasks that setup posted to the main looper, so queued work has finished before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * Depth-first walk that collects the text of every shown TextView into one shared list; the
     * default argument gives each top-level call a new list. A RecyclerView holds only its
     * attached rows as children, so only rows that are laid out are found.
     */
    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.isShown) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    /** The old database, table prefs with the columns the migration reads; values bound as parameters. */
    private fun oldDb(vararg rows: Map<String, Any?>) {
        // The databases directory may not exist yet, so its parent is created before the file is
        // opened.
        val file = app.getDatabasePath("myDB").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE prefs (_id INTEGER PRIMARY KEY, creationdate INTEGER, is_dummy INTEGER, lastmodified INTEGER, " +
                "textfont INTEGER, notealpha INTEGER, folderid INTEGER, orderby INTEGER, ljnvdlijn TEXT, notetext TEXT, textsize INTEGER, " +
                "textcolor INTEGER, textalign INTEGER, bg INTEGER, holder INTEGER, noteangle INTEGER, imagedata BLOB, penthikness INTEGER, " +
                "pencolor INTEGER, lastusedtool INTEGER, datedeleted INTEGER, datereminder INTEGER, widgetid INTEGER)")
            // Sets the SQLite user_version to 5, the schema version these rows are written in.
            db.version = 5
            for (row in rows) db.insert("prefs", null, ContentValues().apply {
                // Defaults go in first and each row's own entries then replace them, because
                // ContentValues.put overwrites a key. For example, folderid stays -1 unless the
                // row names a folder.
                put("folderid", -1L); put("is_dummy", 0); put("bg", 0); put("textcolor", 1); put("textalign", 51); put("notealpha", 255)
                // ContentValues.put is overloaded by type, so each value is dispatched on its
                // runtime type; any value that is not a String, ByteArray or Int must be a Long.
                row.forEach { (k, v) -> when (v) { is String -> put(k, v); is ByteArray -> put(k, v); is Int -> put(k, v); else -> put(k, v as Long) } }
            })
        }
    }

    private fun items() = NoteSyncRepository.openLocalRealm()!!.where(WeeItem::class.java).findAll()
    /**
     * first throws if no imported note has this text, which fails the test at that point.
     */
    private fun item(text: String) = items().first { it.text == text }

    @Test
    fun firstStartOfVersion6TakesOverTheOldNotesAndSettingsOnce() {
        val now = System.currentTimeMillis()
        // Rows with is_dummy 1 are folders, and a note points at its folder by giving the folder's
        // creationdate as folderid (2000 → 1000, 4000 → 3000). The folder at 3000 carries a
        // password in ljnvdlijn. The last row is trashed one day ago under folderid -2.
        val rows = arrayOf(
            mapOf("creationdate" to 1000L, "is_dummy" to 1, "notetext" to "Old folder", "bg" to 2),
            mapOf("creationdate" to 2000L, "folderid" to 1000L, "notetext" to "In folder", "bg" to 1),
            mapOf("creationdate" to 3000L, "is_dummy" to 1, "notetext" to "Secret", "ljnvdlijn" to "pw"),
            mapOf("creationdate" to 4000L, "folderid" to 3000L, "notetext" to "Hidden"),
            mapOf("creationdate" to 5000L, "notetext" to "Old note", "bg" to 4, "textcolor" to 4, "textalign" to 49),
            mapOf("creationdate" to 6000L, "notetext" to "Sketch", "imagedata" to byteArrayOf(1, 2, 3)),
            mapOf("creationdate" to 7000L, "folderid" to -2L, "notetext" to "Gone", "datedeleted" to now - day))
        oldDb(*rows)
        app.getSharedPreferences("activity_pref", Context.MODE_PRIVATE).edit {
            putInt("sort_type", 1); putInt("column_count", 1); putInt("bg_color", 3)
        }
        val main = launch()
        val shown = texts(main.getCurrentFragment()!!.recyclerView!!)
        assertTrue(shown.containsAll(listOf("Old folder", "Secret", "Old note", "Sketch")))
        assertFalse(shown.contains("Gone"))
        // Old colour and alignment codes are mapped to the new string colours and the new
        // alignment constant; the expected values are taken as given.
        assertEquals("#88c440", item("Old folder").bgColor)
        assertEquals("Old folder", item("In folder").container?.text)
        assertEquals("#90e8fd", item("In folder").bgColor)
        assertEquals("pw", item("Secret").password)
        // A note inside a password-protected old folder is imported as having a locked parent.
        assertTrue(item("Hidden").hasLockedParent)
        assertEquals("#a1fea0", item("Old note").bgColor)
        // uppercase makes the comparison independent of the stored colour's letter case.
        assertEquals("#FF0032", item("Old note").textColor?.uppercase())
        assertEquals(TEXT_ALIGN_CENTER, item("Old note").textAlign)
        assertArrayEquals(byteArrayOf(1, 2, 3), item("Sketch").drawData)
        // The trashed note is missing from the main list but appears once the trash view is
        // opened.
        main.findViewById<View>(R.id.deleteIcon).performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(main.getCurrentFragment()!!.recyclerView!!).contains("Gone"))
        // Settings: sort type as stored, column count 1 -> grid size 2, background colour index 3.
        val prefs = main.prefs()
        assertEquals(1, prefs.getInt("key_sort_option", 0))
        assertEquals(2, prefs.getInt("key_grid_size", 0))
        assertEquals("#3D4DB7", prefs.getString("key_app_bg_color", null))
        // The imported background colour is also applied to the list itself, not only stored.
        assertEquals(Color.parseColor("#3D4DB7"), (main.getCurrentFragment()!!.recyclerView!!.background as ColorDrawable).color)

        // A later start imports nothing again, even with an old database present.
        oldDb(*rows)
        launch()
        // Seven is the number of rows seeded, folders included, so the second start added no
        // duplicates.
        assertEquals(7, items().size)
    }

    @Test
    fun oldNotesWithRemindersAtTheSameTimeKeepAnAlarmEach() {
        // Grants the notification permission and allows exact alarms, so reminder scheduling runs
        // under Robolectric.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val at = System.currentTimeMillis() + 2 * day
        oldDb(mapOf("creationdate" to 1000L, "notetext" to "Dentist", "datereminder" to at),
            mapOf("creationdate" to 2000L, "notetext" to "Vet", "datereminder" to at))
        launch()
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms
        // Both notes share the same reminder time. Matching the set of extra_item_id values
        // against both notes' hex ids shows that each note has an alarm of its own and that
        // neither replaced the other.
        assertEquals(setOf(item("Dentist")._id.toHexString(), item("Vet")._id.toHexString()),
            alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("extra_item_id") }.toSet())
    }

    @Test
    fun firstStartWithoutAnOldDatabaseStartsEmpty() {
        val main = launch()
        assertEquals(0, items().size)
        // The flag defaults to true here, so this passes only if the first start wrote false even
        // though there was nothing to import.
        assertFalse(main.prefs().getBoolean("is_first_launch_v6", true))
    }
}
