/*
 * Robolectric tests of the launcher grid, the editor and the folder widgets over NoteDatabase.
 * Each test writes prefs rows directly, opens ActivityLauncher, clicks through cells, menus and
 * dialogs, and then reads columns back with SQL. Editor round trips go through editor(): it takes
 * the launcher's pending for-result intent, builds ConfigActivity2 from it, saves, and hands the
 * result back so that the launcher reloads. NoteDatabase.instance and ActivityLauncher.pendingItem
 * are static, so the @Before step clears them before each test. Widget tests bind ids through Host
 * and read the views it renders.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

/** The 5.x screens over myDB: ActivityLauncher's grid, the editor ConfigActivity2, the folder picker and the widgets. */
@RunWith(RobolectricTestRunner::class)
class G2LauncherTest {

    @Before
    fun freshDatabase() {
        // Clearing the static instance makes the next getInstance open a database for this test's
        // application instead of an earlier one.
        NoteDatabase.instance = null
        // A pending item left by an earlier test would otherwise be picked up by this test's
        // launcher.
        ActivityLauncher.pendingItem = null
    }

    private fun db() = NoteDatabase.getInstance(Host.app)

    /** A prefs row as 5.x stored it; id is its creationdate. */
    private fun row(id: Long, text: String, folder: Long = -1, isFolder: Boolean = false, widget: Int = 0) {
        db().writableDatabase.insert("prefs", null, ContentValues().apply {
            // The id fills creationdate, orderby and lastmodified alike. A folder of -1 puts the
            // note at the top level; the tests also show -2 for the trash and a folder's
            // creationdate for notes inside it.
            put("creationdate", id); put("orderby", id); put("lastmodified", id); put("folderid", folder)
            put("is_dummy", if (isFolder) 1 else 0); put("notetext", text); put("widgetid", widget)
            // Fixed style values for every row: size 18, colour 1, align 51, full alpha and pen
            // 1/4. The editor tests compare their results against these.
            put("textsize", 18); put("textcolor", 1); put("textalign", 51); put("notealpha", 255); put("pencolor", 1); put("penthikness", 4)
        })
    }

    /**
     * Returns null when no row has this creationdate, which is how the deletion and
     * cleared-password checks assert.
     */
    private fun stored(id: Long, column: String): String? =
        db().readableDatabase.rawQuery("SELECT $column FROM prefs WHERE creationdate = ?", arrayOf("$id")).use { if (it.moveToFirst()) it.getString(0) else null }

    private fun launcher(intent: Intent = Intent(Host.app, ActivityLauncher::class.java)): ActivityLauncher {
        val a = Robolectric.buildActivity(ActivityLauncher::class.java, intent).setup().get()
        // Work posted while the activity starts runs before the grid is read.
        Host.idle()
        return a
    }

    /**
     * Lays out the recycler first so its children exist. Cells without text add empty strings,
     * which callers filter out.
     */
    private fun grid(a: Activity): List<String> = Host.texts(Host.layout(a.findViewById(R.id.recycler_view)))

    private fun cell(a: Activity, text: String): View {
        var v = Host.find(a.findViewById(R.id.recycler_view), text)!!
        // Climbs from the matching text view to the nearest ancestor with a click listener, the
        // cell that takes taps.
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); Host.idle() }

    /** Opens the editor the launcher asked for, lets [edit] work in it, saves, and hands the result back. */
    private fun editor(launcher: ActivityLauncher, edit: (ConfigActivity2) -> Unit) {
        // Fails unless the last for-result start was ConfigActivity2.
        val started = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(ConfigActivity2::class.java.name, started.intent.component!!.className)
        val editor = Robolectric.buildActivity(ConfigActivity2::class.java, started.intent).setup().get()
        Host.idle()
        edit(editor)
        click(editor, R.id.btnSave)
        assertTrue(editor.isFinishing)
        // Returns the editor's own result code and intent to the launcher's onActivityResult,
        // which is how the launcher learns of the save.
        shadowOf(launcher).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        Host.idle()
    }

    @Test
    fun gridOpensFoldersAndNewNotesAndFoldersAreSavedThroughTheEditor() {
        row(1000, "Work", isFolder = true); row(2000, "Inside", folder = 1000); row(3000, "Top")
        val a = launcher()
        // Top (orderby 3000) is listed before Work (1000). Inside appears only as Work's count, 1.
        assertEquals(listOf("Top", "Work", "1"), grid(a).filter { it.isNotEmpty() })

        cell(a, "Work").performClick(); Host.idle()
        assertEquals(listOf("Inside"), grid(a).filter { it.isNotEmpty() })
        assertEquals("Work", a.findViewById<TextView>(R.id.tvBorderTitle).text.toString())
        a.onBackPressed(); Host.idle()
        // Back leaves the folder and shows the top level again.
        assertTrue(grid(a).contains("Top"))

        click(a, R.id.rlAction); click(a, R.id.btnNewNote)
        editor(a) { e ->
            e.findViewById<EditText>(R.id.etText).setText("Milk")
            click(e, R.id.btnFontColor); click(e, R.id.btnFontSize)
        }
        // The new note is listed first and is saved at the top level, with folderid -1.
        assertEquals("Milk", grid(a).first())
        assertEquals(listOf("2", "26", "-1"), listOf("textcolor", "textsize", "folderid").map { stored(idOf("Milk"), it) })

        click(a, R.id.rlAction); click(a, R.id.btnNewFolder)
        dialog().findViewById<EditText>(R.id.etName).setText("Home")
        click(dialog(), R.id.btnOk)
        assertEquals("Home", grid(a).first())
        // is_dummy 1 is what marks a row as a folder; row() sets it the same way.
        assertEquals("1", stored(idOf("Home"), "is_dummy"))
    }

    @Test
    fun theEditorChangesTextStyleTiltTransparencyBackgroundHolderAndDrawing() {
        row(3000, "Top")
        val a = launcher()
        cell(a, "Top").performClick(); Host.idle()
        editor(a) { e ->
            assertEquals("Top", e.findViewById<EditText>(R.id.etText).text.toString())
            e.findViewById<EditText>(R.id.etText).setText("Top!")
            click(e, R.id.btnFontAlign); click(e, R.id.rlFontFace)
            click(e, R.id.btnAngle); click(e, R.id.tvTransparency)
            click(e, R.id.btnPen); click(e, R.id.btnPenColor)
            draw(e)
            click(e, R.id.btnWrench)
            // Picks background thumbnail 1 and holder thumbnail 5.
            pick(e, R.id.rvBgs, 1); pick(e, R.id.rvHolders, 5)
        }
        assertEquals("Top!", grid(a).first())
        // From the seeded values: one align tap turns 51 into 49, one angle tap gives 6, one
        // transparency tap gives alpha 0, and one pen colour tap turns 1 into 2. The picked
        // background is stored as 1 and the holder as 42.
        assertEquals(listOf("Top!", "49", "1", "6", "0", "1", "42", "1", "2"), listOf("notetext", "textalign", "textfont", "noteangle",
            "notealpha", "bg", "holder", "lastusedtool", "pencolor").map { stored(3000, it) })
        // The drawn stroke is saved as an image blob that decodes to a bitmap.
        val png = db().readableDatabase.rawQuery("SELECT imagedata FROM prefs WHERE creationdate = 3000", null).use { it.moveToFirst(); it.getBlob(0) }
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.size))
    }

    @Test
    fun closingTheEditorAsksToSaveEditsMadeBeforeAPenEraserOrLockTap() {
        row(3000, "Top"); row(4000, "Locked")
        // ljnvdlijn is set on note 4000; the launcher then shows its cell with ivLock visible.
        db().writableDatabase.update("prefs", ContentValues().apply { put("ljnvdlijn", "pw") }, "creationdate = ?", arrayOf("4000"))
        val a = launcher()
        fun open(): ConfigActivity2 {
            val started = shadowOf(a).nextStartedActivityForResult
            return Robolectric.buildActivity(ConfigActivity2::class.java, started.intent).setup().get().also { Host.idle() }
        }
        // The lock button removes a note's password; leaving asks, and saving keeps the removal.
        val rv = Host.layout(a.findViewById(R.id.recycler_view)) as RecyclerView
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<View>(R.id.ivLock).visibility == View.VISIBLE }.performClick(); Host.idle()
        // The right password opens the locked note in the editor.
        dialog().findViewById<EditText>(R.id.etPass).setText("pw"); click(dialog(), R.id.btnOk)
        val l = open()
        click(l, R.id.btnLock)
        l.onBackPressed(); Host.idle()
        // With the lock removed, back asks instead of finishing. Ticking save and confirming
        // clears ljnvdlijn.
        assertTrue(!l.isFinishing)
        dialog().findViewById<CheckBox>(R.id.cbSave).isChecked = true; click(dialog(), R.id.btnOk)
        assertNull(stored(4000, "ljnvdlijn"))
        // A text colour change, then pen and eraser: leaving still asks whether to save.
        cell(a, "Top").performClick(); Host.idle()
        val e = open()
        // The colour tap comes before the pen and eraser taps; leaving must still ask, so those
        // taps do not drop the earlier edit.
        click(e, R.id.btnFontColor); click(e, R.id.btnPen); click(e, R.id.btnPenEraser)
        e.onBackPressed(); Host.idle()
        assertTrue(!e.isFinishing)
    }

    /** A finger stroke on the editor's drawing. */
    private fun draw(e: Activity) {
        val dv = e.findViewById<DrawingView>(R.id.dvNote)
        // A down at (10,10), then move and up at (60,60), give one diagonal stroke. The arguments
        // are downTime, eventTime, action, x, y and metaState.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f))
            dv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))
    }

    /** Taps the thumbnail at [pos] of an editor picker. */
    private fun pick(e: Activity, picker: Int, pos: Int) {
        val rv = e.findViewById<RecyclerView>(picker)
        // The view holder for pos exists only once the recycler has scrolled and laid out; without
        // this, findViewHolderForAdapterPosition returns null.
        rv.scrollToPosition(pos); Host.layout(rv)
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick(); Host.idle()
    }

    /**
     * The most recently shown dialog; each call looks it up again, so it follows the dialog shown
     * most recently.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun click(d: Dialog, id: Int) { d.findViewById<View>(id).performClick(); Host.idle() }

    private fun idOf(text: String): Long =
        db().readableDatabase.rawQuery("SELECT creationdate FROM prefs WHERE notetext = ?", arrayOf(text)).use { it.moveToFirst(); it.getLong(0) }

    @Test
    fun selectedNotesMoveToAFolderGoToTheTrashComeBackAndAreDeletedForever() {
        row(1000, "Work", isFolder = true); row(3000, "A"); row(4000, "B")
        val a = launcher()
        // A long click selects the note, which brings up the selection actions.
        cell(a, "A").performLongClick(); Host.idle()
        click(a, R.id.rlMoveToFolder)
        val started = shadowOf(a).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ActivityMoveToFolder::class.java, started.intent).setup().get()
        Host.idle()
        val folders = picker.findViewById<RecyclerView>(R.id.rvFolders).also { Host.layout(it) }
        // The folder's name is found, and its parent row takes the tap.
        Host.find(folders, "Work")!!.let { (it.parent as View).performClick() }; Host.idle()
        click(picker, R.id.ibOk)
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent); Host.idle()
        assertEquals("1000", stored(3000, "folderid"))
        // A now sits in Work, so the top level shows B and Work with a count of 1.
        assertEquals(listOf("B", "Work", "1"), grid(a).filter { it.isNotEmpty() })

        cell(a, "B").performLongClick(); Host.idle()
        // With a selection, the action button sends it to the trash: folderid -2, and the trash
        // count becomes 1.
        click(a, R.id.rlAction)
        assertEquals("-2", stored(4000, "folderid"))
        assertEquals("1", a.findViewById<TextView>(R.id.tvTrashSubTitle).text.toString())
        click(a, R.id.rlTrash)
        assertEquals(listOf("B"), grid(a).filter { it.isNotEmpty() })
        cell(a, "B").performClick(); Host.idle()
        // Inside the trash, the share button puts the note back at the top level (folderid -1).
        click(a, R.id.rlShare)
        assertEquals("-1", stored(4000, "folderid"))

        cell(a, "B").performLongClick(); Host.idle()
        click(a, R.id.rlAction); click(a, R.id.rlTrash)
        cell(a, "B").performClick(); Host.idle()
        // The action button in the trash asks first; confirming deletes the row, so every column
        // reads null and the trash count drops to 0.
        click(a, R.id.rlAction); click(dialog(), R.id.btnOk)
        assertNull(stored(4000, "notetext"))
        assertEquals("0", a.findViewById<TextView>(R.id.tvTrashSubTitle).text.toString())
    }

    @Test
    fun aFolderPasswordIsAskedForAndSharingAndInfoStartTheirScreens() {
        row(1000, "Work", isFolder = true); row(2000, "Inside", folder = 1000); row(3000, "Top")
        val a = launcher()
        cell(a, "Work").performClick(); Host.idle()
        // The lock button inside an open folder sets that folder's password, which is stored in
        // ljnvdlijn.
        click(a, R.id.rlFolderLock)
        dialog().findViewById<EditText>(R.id.etPass).setText("pw"); click(dialog(), R.id.btnOk)
        assertEquals("pw", stored(1000, "ljnvdlijn"))
        a.onBackPressed(); Host.idle()
        cell(a, "Work").performClick(); Host.idle()
        val ask = dialog()
        ask.findViewById<EditText>(R.id.etPass).setText("no"); click(ask, R.id.btnOk)
        // A wrong password keeps the dialog open and shows the wrong-password status.
        assertEquals(a.getString(R.string.dialog_wrong_password), ask.findViewById<TextView>(R.id.tvStatus).text.toString())
        ask.findViewById<EditText>(R.id.etPass).setText("pw"); click(ask, R.id.btnOk)
        assertEquals(listOf("Inside"), grid(a).filter { it.isNotEmpty() })
        // A second tap on the lock clears the folder's password.
        click(a, R.id.rlFolderLock)
        assertNull(stored(1000, "ljnvdlijn"))
        a.onBackPressed(); Host.idle()

        cell(a, "Top").performLongClick(); Host.idle()
        click(a, R.id.rlShare); click(dialog(), R.id.rlText)
        // Sharing as text sends the note as a Markdown heading, "# Top" with a newline.
        assertEquals("# Top\n", shadowOf(a).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        click(a, R.id.rlInfo)
        assertEquals(ActivityInfo::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun exportSharesMyDBAndImportAddsOrReplacesTheRowsOfAnotherFile() {
        row(3000, "Top")
        val a = launcher()
        click(a, R.id.rlBackup)
        // Backup starts a chooser; the share intent inside it carries the file provider URI of
        // myDB.
        val export = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.obbelix.widget.stickynotes.fileprovider/db/myDB", export.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // A file of another version is refused.
        val old = File(Host.app.filesDir, "old.db").also { f -> SQLiteDatabase.openOrCreateDatabase(f, null).use { db().onCreate(it); it.version = 3 } }
        click(a, R.id.rlRestore)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(old))); Host.idle()
        assertEquals(a.getString(R.string.wrong_file), ShadowToast.getTextOfLatestToast())

        val file = File(Host.app.filesDir, "other.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { other ->
            db().onCreate(other); other.version = 4
            for ((id, text) in listOf(3000L to "Top v2", 5000L to "New"))
                other.insert("prefs", null, ContentValues().apply { put("creationdate", id); put("folderid", -1); put("is_dummy", 0); put("notetext", text) })
        }
        click(a, R.id.rlRestore)
        val pickFile = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pickFile.intent.action)
        shadowOf(a).receiveResult(pickFile.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))); Host.idle()
        val replace = dialog()
        // The dialog counts 2 rows to import, 1 of them a duplicate.
        assertEquals("2" + a.getString(R.string.n_items_will_be_imported), replace.findViewById<TextView>(R.id.tvImported).text.toString())
        assertEquals("1" + a.getString(R.string.n_duplicates_avail), replace.findViewById<TextView>(R.id.tvDuplicates).text.toString())
        replace.findViewById<CheckBox>(R.id.cbDuplicates).isChecked = true
        // Runs AsyncTasks on the calling thread, so the import has finished when the OK click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        click(replace, R.id.btnOk)
        // With duplicates ticked, 3000 is overwritten and 5000 is added.
        assertEquals(listOf("Top v2", "New"), listOf(3000L, 5000L).map { stored(it, "notetext") })
        assertTrue(!replace.isShowing)
    }

    @Test
    fun aFolderWidgetOpensItsFolderAndANoteWidgetConfiguredInTheEditorOpensTheNote() {
        val info = Host.info(MyWidgetProviderFolder::class.java)
        // Binds id 90 to the folder provider, so the update below renders for that id.
        Host.wm.addInstalledProvider(info); Host.wm.bindAppWidgetId(90, info.provider)
        row(1000, "Work", isFolder = true, widget = 90); row(2000, "Inside", folder = 1000)
        Host.update(MyWidgetProviderFolder::class.java, 90)
        // The folder row's widgetid ties it to widget 90, which shows the folder's name and its
        // note count.
        assertEquals(listOf("Work", "1"), Host.texts(Host.view(90)))
        val open = Host.tap(Host.view(90).findViewById(R.id.ivFolder))
        // The folder icon's intent opens the launcher inside Work.
        assertEquals(listOf("Inside"), grid(launcher(open)).filter { it.isNotEmpty() })

        // A note widget: the host starts ConfigActivity2, where the user draws and saves.
        val (id, config) = Host.add(MyWidgetProvider::class.java)
        val e = config.get()
        click(e, R.id.btnPen); draw(e)
        // A tap on undo takes the stroke back.
        click(e, R.id.btnPenUndo)
        // Undo removes the only stroke, leaving nothing to undo.
        assertTrue(!e.findViewById<DrawingView>(R.id.dvNote).canUndo())
        draw(e)
        // Saving from the widget's own configure start returns RESULT_OK with the widget id, and
        // the widget shows the drawing.
        click(e, R.id.btnSave)
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        assertEquals(id, shadowOf(e).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val widget = Host.view(id)
        assertNotNull(widget.findViewById<ImageView>(R.id.ivDrawing).drawable)
        // Without text the whole widget is the tap target; it opens the note in the editor, where text is added.
        val edit = Robolectric.buildActivity(ConfigActivity2::class.java, Host.tap(widget.findViewById(R.id.ivTouch))).setup().get()
        assertTrue(edit.findViewById<DrawingView>(R.id.dvNote).hasContent())
        edit.findViewById<EditText>(R.id.etText).setText("Call Bob")
        click(edit, R.id.btnFontColor); click(edit, R.id.btnFontSize); click(edit, R.id.btnFontAlign)
        click(edit, R.id.btnSave)
        assertEquals("Call Bob", stored(idOf("Call Bob"), "notetext"))
        // Once the note has text, the tap area is hidden and the text list is shown instead.
        assertEquals(View.GONE, Host.view(id).findViewById<View>(R.id.ivTouch).visibility)
        assertTrue(Host.texts(Host.layout(Host.view(id))).contains("Call Bob"))
        // The list cell takes the note's style: the second text colour, 26sp, centred.
        val text = Host.layout(Host.view(id)).findViewById<AdapterView<*>>(R.id.lvLayout).getChildAt(0) as TextView
        // Gravity 49 is the align value that one align tap gives, copied to the cell unchanged.
        assertEquals(listOf(ConfigActivity2.TEXT_COLORS[1], 49), listOf(text.currentTextColor, text.gravity))
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26f, Host.app.resources.displayMetrics), text.textSize, 0.01f)
        // Removing the widget from the home screen unbinds its note.
        MyWidgetProvider().onReceive(Host.app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // The deleted broadcast sets the note's widgetid back to 0; the note itself stays.
        assertEquals("0", stored(idOf("Call Bob"), "widgetid"))
    }

    @Test
    fun notesSharedAsDrawingsAfterScrollingTheGridAreTheSelectedOnes() {
        // FileProvider keeps its paths per authority in a static cache across tests (each has its own data dir)
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        // Forty notes are more than one screen holds, so the grid must scroll and reuse its cells.
        for (n in 1..40) row(1000L * n, "N$n")
        val a = launcher()
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        rv.scrollToPosition(39); Host.idle()
        // Takes the text of the last cell shown after scrolling.
        val last = Host.texts(rv.getChildAt(rv.childCount - 1)).first { it.isNotEmpty() }
        cell(a, last).performLongClick(); Host.idle()
        click(a, R.id.rlShare); click(dialog(), R.id.rlDrawing)
        val share = shadowOf(a).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared file is named from the selected note's creationdate, so a reused cell must
        // still share its own note.
        assertEquals("note${idOf(last)}.png", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }
}
