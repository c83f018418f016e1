/*
 * Exercises the account screen end to end, covering creating an account, signing in, resetting a
 * password, logging out, deleting the account, backup and restore. start() resets the data
 * singleton and must run first, because it sets the activity that every helper reads. Each
 * sub-screen is an included layout, and the helpers look children up through the include's root
 * because several sub-screens reuse the same child ids. Backups and restores go through the
 * document picker. The test pops the picker request, wires a file to the returned URI in the
 * shadow content resolver, and delivers the result. Test files are written as real Realm or SQLite
 * databases, so the import code reads genuine files.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.data.WeeItem
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.mongodb.Credentials
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 25 (G3): the 6.0 account screen, opened by an explicit intent as its host opens it. */
@RunWith(RobolectricTestRunner::class)
class G3AccountTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by start(); every helper below reads it.
     */
    private lateinit var a: ActivityAccount
    /**
     * Unlike idleFor, this runs only tasks that are already due and never advances the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the screen with a fresh 6.0 data facade (a process-wide singleton); [user] is logged in first. */
    private fun start(user: String? = null): ActivityAccount {
        // Nulls the private static instance field through reflection, so the next
        // RealmManager.get() builds a new facade. Without it, the user and realm from the previous
        // test would carry over. The field name must match the declared one exactly.
        RealmManager::class.java.getDeclaredField("rmInstance").apply { isAccessible = true }.set(null, null)
        // The login happens before the activity is built, so the screen opens already signed in.
        if (user != null) RealmManager.get().app.value!!.run { emailPassword.registerUser(user, "secret1"); login(Credentials.emailPassword(user, "secret1")) }
        a = Robolectric.buildActivity(ActivityAccount::class.java, Intent(app, ActivityAccount::class.java)).setup().get()
        idle()
        return a
    }
    /**
     * Returns the root of an included sub-screen. Lookups go through it because the same child id,
     * such as etEmail, exists in several sub-screens.
     */
    private fun inc(id: Int) = a.findViewById<View>(id)
    /**
     * Idles after the click, so any result or sub-screen switch has already happened when the
     * caller checks it.
     */
    private fun click(inc: Int, id: Int) { inc(inc).findViewById<View>(id).performClick(); idle() }
    /**
     * setText only, with no idle, since typing posts nothing the tests wait for.
     */
    private fun type(inc: Int, id: Int, s: String) = inc(inc).findViewById<EditText>(id).setText(s)
    private fun message(inc: Int) = inc(inc).findViewById<TextView>(R.id.tvMessage)
    private fun shown(inc: Int) = inc(inc).visibility == View.VISIBLE
    /**
     * Reads every note text from the realm the facade has open now, in query order. Callers
     * compare with sets wherever imports may change the order.
     */
    private fun texts() = RealmManager.get().currentRealm()!!.where(WeeItem::class.java).findAll().map { it.text }

    /**
     * Writes a standalone Realm file with one item per text and closes it so the file is complete
     * on disk. Called with no texts, it gives the empty backup used in the refusal test.
     */
    private fun realmFile(dir: File, name: String, vararg texts: String) = Realm.getInstance(
        RealmConfiguration.Builder().name(name).directory(dir).build()).run {
        executeTransaction { r -> texts.forEach { r.insert(WeeItem(text = it)) } }; close(); File(dir, name) }

    /** The 5.x database: table prefs, one row a note; version 5 unless given. */
    private fun sqlite(file: File, version: Int = 5, vararg notes: String) = file.apply {
        // Needed for getDatabasePath, whose databases folder may not exist yet in a fresh test.
        parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(this, null).use { db ->
            db.execSQL("CREATE TABLE prefs (_id INTEGER PRIMARY KEY, creationdate INTEGER, folderid INTEGER, notetext TEXT, textcolor INTEGER, pencolor INTEGER)")
            // Sets the SQLite user_version. The tests expect version 5 to be accepted and version
            // 3 to be refused.
            db.version = version
            // Each row gets a distinct creation value (1000, 1001, and so on) and the same two
            // colour values. This lets the colour test compare the two import paths on identical
            // input.
            notes.forEachIndexed { i, t -> db.insert("prefs", null, ContentValues().apply { put("creationdate", 1000L + i); put("folderid", -1L); put("notetext", t); put("textcolor", 4); put("pencolor", 2) }) }
        }
    }

    /** Picks [file] in the document picker that the Restore row opened. */
    private fun restoreFrom(file: File) {
        click(R.id.vAccMain, R.id.llRestore)
        // Pops the picker request. Its intent is then handed back to receiveResult so the result
        // matches the request.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        val uri = Uri.fromFile(file)
        // Makes openInputStream on this file URI read the file. The supplier opens a fresh stream
        // on each call.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
    }

    @Test
    fun createAccountThenSignInRefusingAWrongPassword() {
        start()
        click(R.id.vAccMain, R.id.menuAccDetails)
        click(R.id.vAccSignIn, R.id.btnCreateAccount)
        // The email is typed with capitals here and in lower case at sign-in. The stored email
        // checked at the end is lower case.
        type(R.id.vAccCreate, R.id.etEmail, "Ann@Example.com")
        type(R.id.vAccCreate, R.id.etPassword, "secret1"); type(R.id.vAccCreate, R.id.etConfirm, "secret1")
        click(R.id.vAccCreate, R.id.btnCreateAccount)
        assertTrue(shown(R.id.vAccVerify))
        click(R.id.vAccVerify, R.id.btnBack)
        type(R.id.vAccSignIn, R.id.etEmail, "ann@example.com"); type(R.id.vAccSignIn, R.id.etPass, "wrong12")
        click(R.id.vAccSignIn, R.id.btnLogin)
        assertEquals("invalid username/password", message(R.id.vAccSignIn).text.toString())
        // A failed sign-in is reported inline in red on the sign-in view, and the screen stays
        // open.
        assertEquals(Color.RED, message(R.id.vAccSignIn).currentTextColor)
        assertFalse(a.isFinishing)
        type(R.id.vAccSignIn, R.id.etPass, "secret1")
        click(R.id.vAccSignIn, R.id.btnLogin)
        // A successful sign-in finishes the activity.
        assertTrue(a.isFinishing)
        assertEquals("ann@example.com", RealmManager.get().getUserEmail())
    }

    @Test
    fun resetPasswordSendsTheLinkForAKnownAccountOnly() {
        start()
        // A registered but unsigned account, so the reset has a known address to find.
        RealmManager.get().app.value!!.emailPassword.registerUser("ann@example.com", "secret1")
        click(R.id.vAccMain, R.id.menuAccDetails)
        click(R.id.vAccSignIn, R.id.ivPassQuestion)
        type(R.id.vAccResetPass, R.id.etEmail, "bob@example.com")
        click(R.id.vAccResetPass, R.id.btnSendResetLink)
        assertEquals("user not found", message(R.id.vAccResetPass).text.toString())
        type(R.id.vAccResetPass, R.id.etEmail, "ann@example.com")
        click(R.id.vAccResetPass, R.id.btnSendResetLink)
        assertTrue(shown(R.id.vAccResetSent))
        click(R.id.vAccResetSent, R.id.btnBackSignin)
        assertTrue(shown(R.id.vAccSignIn))
        // typed with capitals, as sign-in takes it
        click(R.id.vAccSignIn, R.id.ivPassQuestion)
        type(R.id.vAccResetPass, R.id.etEmail, "Ann@Example.com")
        click(R.id.vAccResetPass, R.id.btnSendResetLink)
        assertTrue(shown(R.id.vAccResetSent))
    }

    @Test
    fun logOut() {
        start("ann@example.com")
        click(R.id.vAccMain, R.id.menuAccDetails)
        // The details view shows the signed-in email as its status.
        assertEquals("ann@example.com", inc(R.id.vAccDetails).findViewById<TextView>(R.id.tvStatus).text.toString())
        click(R.id.vAccDetails, R.id.btnLogout)
        assertNull(RealmManager.get().getUser())
        assertTrue(shown(R.id.vAccMain))
        assertEquals(a.getString(R.string.signed_out), inc(R.id.vAccMain).findViewById<TextView>(R.id.tvEmail).text.toString())
    }

    @Test
    fun deleteAccount() {
        start("ann@example.com")
        click(R.id.vAccMain, R.id.menuAccDetails)
        click(R.id.vAccDetails, R.id.btnDeleteAcc)
        click(R.id.vAccDelete, R.id.btnDelete)
        assertEquals(a.getString(R.string.acc_deleted_success), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(R.id.vAccMain))
        assertNull(RealmManager.get().getUser())
        // The account is gone: it can be registered anew.
        RealmManager.get().app.value!!.emailPassword.registerUser("ann@example.com", "other12")
    }

    /** Saves the backup through the document that the Backup row asks for; returns the backup's texts. */
    private fun backup(name: String): List<String> {
        // Clears earlier toasts so the wait loop below sees null until the export reports.
        ShadowToast.reset()
        click(R.id.vAccMain, R.id.llBackup)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
        // The suggested file name must be the fixed prefix followed by a group of eight digits and
        // a group of four digits.
        assertTrue(req.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("WeeNote_backup_\\d{8}_\\d{4}")))
        val out = File(app.cacheDir, name)
        val uri = Uri.fromFile(out)
        // Makes openOutputStream on this URI write into the cache file that is read back below.
        shadowOf(a.contentResolver).registerOutputStream(uri, FileOutputStream(out))
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Waits at most about two seconds (100 rounds of 20 ms), idling the looper each round,
        // until some toast appears. Once a toast exists, the remaining rounds do nothing.
        repeat(100) { if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(20); idle() } }
        assertEquals(a.getString(R.string.db_export_success), ShadowToast.getTextOfLatestToast())
        // Opens the written document as a Realm named after the file, which proves the backup is a
        // readable Realm file.
        return Realm.getInstance(RealmConfiguration.Builder().name(name).directory(app.cacheDir).build())
            .where(WeeItem::class.java).findAll().map { it.text }
    }

    @Test
    fun exportWritesTheRealmIntoTheCreatedDocument() {
        start()
        RealmManager.get().currentRealm()!!.executeTransaction { it.insert(WeeItem(text = "Keep me")) }
        assertEquals(listOf("Keep me"), backup("backup"))
    }

    @Test
    fun importTakesARealmBackupOrAnOlderSqliteDatabase() {
        start()
        restoreFrom(realmFile(app.filesDir, "picked", "From backup"))
        // A Realm backup reports the number of items imported, here 1.
        assertEquals(a.getString(R.string.toast_imported_n_items, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("From backup"), texts())
        restoreFrom(sqlite(File(app.filesDir, "old.db"), 5, "From 5.x"))
        assertEquals(a.getString(R.string.toast_importing_n_legacy_items, 1), ShadowToast.getTextOfLatestToast())
        // A version-5 SQLite file goes through the legacy path and adds its notes to those already
        // imported, so order is not compared.
        assertEquals(setOf("From backup", "From 5.x"), texts().toSet())
    }

    @Test
    fun longPressOnRestoreRecoversTheOlderSqliteNotes() {
        start()
        inc(R.id.vAccMain).findViewById<View>(R.id.llRestore).performLongClick(); idle()
        // The long press looks only at the app's own myDB database. Before that file exists, it
        // reports that no legacy database is available.
        assertEquals(a.getString(R.string.toast_legacy_db_not_avail), ShadowToast.getTextOfLatestToast())
        sqlite(app.getDatabasePath("myDB"), 5, "Old one", "Old two")
        inc(R.id.vAccMain).findViewById<View>(R.id.llRestore).performLongClick(); idle()
        assertEquals(a.getString(R.string.toast_importing_n_legacy_items, 2), ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("Old one", "Old two"), texts().toSet())
    }

    // Faults found in the rules these jobs rest on.

    @Test
    fun aSecondBackupHoldsEachNoteOnceWithItsFolder() {
        start()
        // One transaction builds a folder and one note inside it, linked both ways through
        // contents and container.
        RealmManager.get().currentRealm()!!.executeTransaction { r ->
            val folder = r.copyToRealm(WeeItem(text = "Folder", isFolder = true))
            folder.contents.add(r.copyToRealm(WeeItem(text = "Inside", container = folder)))
        }
        backup("first")
        // Each further backup must still hold exactly the two items, so backing up must not
        // duplicate what an earlier backup wrote.
        assertEquals(setOf("Folder", "Inside"), backup("second").toSet())
        assertEquals(2, backup("third").size)
        val inside = Realm.getInstance(RealmConfiguration.Builder().name("third").directory(app.cacheDir).build())
            .where(WeeItem::class.java).equalTo("text", "Inside").findFirst()!!
        // The link from note to folder must survive in the backup file.
        assertEquals("Folder", inside.container?.text)
    }

    @Test
    fun anImportedSqliteFileKeepsItsColoursAsTheRecoveryDoes() {
        start()
        restoreFrom(sqlite(File(app.filesDir, "old.db"), 5, "Picked"))
        sqlite(app.getDatabasePath("myDB"), 5, "Recovered")
        inc(R.id.vAccMain).findViewById<View>(R.id.llRestore).performLongClick(); idle()
        val items = RealmManager.get().currentRealm()!!.where(WeeItem::class.java).findAll()
        // Both paths take the same colour values, so both items must carry identical colours.
        // uppercase makes the comparison ignore hex letter case.
        assertEquals(listOf("#FF0032", "#FF0032"), items.map { it.textColor.uppercase() })
        assertEquals(listOf("#0037A8", "#0037A8"), items.map { it.penColor.uppercase() })
    }

    @Test
    fun importAndRecoveryRefuseWhatTheyCannotRead() {
        start()
        click(R.id.vAccMain, R.id.llRestore)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null); idle()
        // A cancelled pick must show no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast())
        restoreFrom(sqlite(File(app.filesDir, "v3.db"), 3, "Too old"))
        // A readable SQLite file below the accepted version is refused as incompatible.
        assertEquals(a.getString(R.string.toast_db_incompatible), ShadowToast.getTextOfLatestToast())
        restoreFrom(File(app.filesDir, "notes.txt").apply { writeText("not a database") })
        // A file that is no database is reported as invalid.
        assertEquals(a.getString(R.string.toast_db_invalid), ShadowToast.getTextOfLatestToast())
        restoreFrom(realmFile(app.filesDir, "empty"))
        // A valid but empty Realm file is reported as empty.
        assertEquals(a.getString(R.string.toast_db_empty), ShadowToast.getTextOfLatestToast())
        sqlite(app.getDatabasePath("myDB"), 3, "Too old")
        inc(R.id.vAccMain).findViewById<View>(R.id.llRestore).performLongClick(); idle()
        assertEquals(a.getString(R.string.toast_legacy_db_not_avail), ShadowToast.getTextOfLatestToast())
        // An old-version myDB is treated as not available, and none of the refused inputs may have
        // added a note.
        assertEquals(emptyList<String>(), texts())
    }

    @Test
    fun accountFormsRefuseWhatTheServiceWouldRefuse() {
        start()
        RealmManager.get().app.value!!.emailPassword.registerUser("ann@example.com", "secret1")
        click(R.id.vAccMain, R.id.menuAccDetails)
        click(R.id.vAccSignIn, R.id.btnCreateAccount)
        type(R.id.vAccCreate, R.id.etEmail, "ann@example.com")
        // The confirmation differs, and the mismatch must be reported before anything is sent to
        // the service.
        type(R.id.vAccCreate, R.id.etPassword, "secret1"); type(R.id.vAccCreate, R.id.etConfirm, "secret2")
        click(R.id.vAccCreate, R.id.btnCreateAccount)
        assertEquals(a.getString(R.string.toast_password_dont_match), message(R.id.vAccCreate).text.toString())
        type(R.id.vAccCreate, R.id.etConfirm, "secret1")
        click(R.id.vAccCreate, R.id.btnCreateAccount)
        // With matching passwords, the service's refusal of an email already taken is shown
        // inline, and the create view stays up.
        assertEquals("name already in use", message(R.id.vAccCreate).text.toString())
        assertTrue(shown(R.id.vAccCreate))
    }
}
