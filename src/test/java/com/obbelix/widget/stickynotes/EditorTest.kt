/*
 * Drives the note editor end to end under Robolectric and checks what each tool leaves in the
 * realm. Every test builds a Session, which seeds one WeeItem, launches the main screen from the
 * launcher intent, clicks that note's card and builds ActivityEdit from the intent the click
 * started. Helpers then click views and drag seek bars, idling the main looper after each step.
 * Tests end with leave(), which closes the editor, and read the stored note back through saved()
 * or the grid's texts through grid(). The reminder tests also inspect the shadow alarm and
 * notification managers, and the share tests inspect the started intents.
 */
package com.obbelix.widget.stickynotes

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sync.NoteSyncRepository
import app.widget.helpers.SyncUtils
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.data.models.LocalChange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class EditorTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * idleFor moves the looper's fake clock ahead by ms and runs every task due by then, so posts
     * delayed by up to a second also run.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Collects the text of every shown TextView, depth first in child order; EditTexts count too,
     * since they are TextViews.
     */
    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.isShown) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun findRecycler(v: View): RecyclerView? {
        // Returns the first shown RecyclerView that has children, depth first, so an empty or
        // hidden list is passed over in favour of the populated grid.
        if (v is RecyclerView && v.isShown && v.childCount > 0) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRecycler(v.getChildAt(i))?.let { return it }
        return null
    }

    /** A drag on a SeekBar as the user makes it (fromUser = true). */
    private fun drag(bar: SeekBar, p: Int) {
        // setProgressInternal(progress, fromUser, animate) is not public, so it is called by
        // reflection; the public setter reports fromUser = false to the listener, while this
        // reports true.
        ReflectionHelpers.callInstanceMethod<Any>(
            bar, "setProgressInternal", ClassParameter.from(Int::class.javaPrimitiveType, p),
            ClassParameter.from(Boolean::class.javaPrimitiveType, true), ClassParameter.from(Boolean::class.javaPrimitiveType, false)
        )
        idle()
    }

    /** The app's start: launcher -> ActivityMain -> click the note's card -> the editor it starts. */
    inner class Session(text: String, setup: (WeeItem) -> Unit = {}) {
        // signed in (an account in the prefs), the app's items live in the realm "mongo-realm"
        val realm = (if (NoteSyncRepository().hasSession()) SyncUtils.openRealm() else NoteSyncRepository.openLocalRealm())!!
        // The note as managed by the realm; its _id is the key saved() and the notification tap
        // use.
        val item: WeeItem
        val mainC: ActivityController<ActivityMain>
        val main: ActivityMain get() = mainC.get()
        // lateinit because open() assigns it; a test may also replace it, as the reminder test
        // does with an editor built from the notification's tap intent.
        lateinit var edit: ActivityController<ActivityEdit>

        init {
            // Singletons outlive a test in the sandbox: drop the ones holding the last test's realm
            NoteSyncRepository.instance = null
            utils.StoreManager.instance = null
            // FileProvider keeps its paths per authority in a static cache across tests (each has its own data dir)
            ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
            var created: WeeItem? = null
            // setup runs on the unmanaged item before copyToRealm, so the fields it sets are
            // stored in the same transaction; created carries the result out because
            // executeTransaction returns nothing.
            realm.executeTransaction { created = it.copyToRealm(WeeItem(text = text).also(setup)) }
            item = created!!
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // The following idle lets the grid bind the seeded card before open() searches for it.
            mainC = Robolectric.buildActivity(ActivityMain::class.java, launch).setup()
            idle()
            open(text)
        }

        fun open(text: String) {
            val grid = findRecycler(main.window.decorView)!!
            (0 until grid.childCount).map { grid.getChildAt(it) }.first { text in texts(it) }.performClick()
            // nextStartedActivity removes the intent from the shadow's queue, so each call sees
            // only a start not yet taken.
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(ActivityEdit::class.java.name, intent.component!!.className)
            // Pausing the main screen before the editor is created and stopping it afterwards
            // follows the order Android uses when one activity starts another.
            mainC.pause()
            edit = Robolectric.buildActivity(ActivityEdit::class.java, intent).setup()
            mainC.stop()
            idle()
        }

        val a: ActivityEdit get() = edit.get()
        // The view type is taken from the call site, so a wrong T fails with a cast error where
        // the view is used.
        fun <T : View> v(id: Int): T = a.findViewById<T>(id)
        fun click(id: Int) = click(v<View>(id))
        // performClick returns false when the view has no click listener, so a click on a view
        // that does nothing fails the test at once.
        fun click(view: View) { assertTrue(view.performClick()); idle() }
        fun pickAt(gridId: Int, pos: Int) {
            val grid = v<RecyclerView>(gridId)
            // The grid is measured and laid out by hand, 2000 pixels wide and at most 200 high, so
            // its view holders exist; without a layout findViewHolderForAdapterPosition can return
            // null and the !! throws.
            grid.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
            grid.layout(0, 0, 2000, grid.measuredHeight)
            click(grid.findViewHolderForAdapterPosition(pos)!!.itemView)
        }
        // Every assertion on saved() comes after this, so whatever the editor writes on its first
        // toolbar button or on pause, stop or destroy is in the realm by then.
        fun leave() { click(R.id.editAction1); edit.pause().stop().destroy(); idle() }
        // Queries by _id on each call instead of reading item, so it reflects what the editor
        // wrote; a trashed note is still found, since trashing only sets dateDeleted.
        fun saved(): WeeItem = realm.where(WeeItem::class.java).equalTo("_id", item._id).findFirst()!!
        /** Back on the grid: the main screen restarts and resumes. */
        fun grid(): List<String> { mainC.restart().resume(); idle(); return texts(main.window.decorView) }
    }

    /**
     * Stores an account in the prefs, which makes the Session open the synced realm; commit()
     * writes at once, and the last value equals the userId the first test gives its note.
     */
    private fun signIn() = app.getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE).edit()
        .putString("jdsiuhre98erfj93jwjfijwe98", "me@example.com")
        .putString("lmadcboerkpeow6tr543049oseughfdf", "session")
        .putString("lksd98j4358yivn9dfy03ikfp3wjf8fsd", "account").commit()

    @Test
    fun editTextSavedOnLeaveInRealmJournalAndGrid() {
        // This is the only test that signs in, so its note lives in the synced realm and carries
        // the stored account as its userId.
        System.setProperty("sync.base.url", "http://127.0.0.1:9/")
        signIn()
        val s = Session("Buy milk") { it.userId = "account" }
        s.v<EditText>(R.id.note_content).setText("Buy oat milk")
        s.leave()
        assertEquals("Buy oat milk", s.saved().text)
        // The change journal is a separate realm: the LocalChange for this note is keyed by the
        // hex string of its _id, and its JSON bytes must already hold the new text.
        val change = NoteSyncRepository.openChangesRealm()!!.where(LocalChange::class.java)
            .equalTo("docId", s.item._id.toString()).findFirst()
        assertTrue(String(change!!.json!!).contains("Buy oat milk"))
        assertTrue(s.grid().contains("Buy oat milk"))
    }

    @Test
    fun noteAndToolbarOnScreenAndEachToolSwitchShowsItsTools() {
        val s = Session("Visible")
        assertTrue(Sel.onScreen(s.v(R.id.note_content)))
        for (id in listOf(R.id.editAction1, R.id.editToolbarIconZ, R.id.editAction3)) assertTrue(Sel.onScreen(s.v(id)))
        if (!s.v<View>(R.id.editNoteTools).isShown) s.click(R.id.editToolbarIconY)
        // Two rounds check that the switch between pen and text tools works from either side, not
        // only from the first state.
        repeat(2) {
            s.click(R.id.btnBackIcon) // pen
            assertTrue(Sel.onScreen(s.v(R.id.btnEraser)))
            assertFalse(s.v<View>(R.id.btnFontFaceTextView).isShown)
            s.click(R.id.btnLockState) // text
            assertTrue(Sel.onScreen(s.v(R.id.btnFontFaceTextView)))
            assertFalse(s.v<View>(R.id.btnEraser).isShown)
        }
    }

    @Test
    fun textToolsColoursFontStyleSizeAlignSaved() {
        val s = Session("Styled")
        s.click(R.id.editToolbarIconY) // text and pen tools
        // note colour: background picker -> first item opens the palette -> swatch 2 (#4EDBFE)
        s.click(R.id.editToolbarIconW)
        val palette = s.a.colorPalette!!
        palette.visibility = View.VISIBLE
        s.click(palette.findViewById<ViewGroup>(R.id.layout_swatches).getChildAt(1))
        // text colour by HSV: value bar to 50 on black -> stays hue 0, sat 0
        s.click(R.id.editToolbarIconY)
        s.click(R.id.btnFontColorImageView)
        // Value 50 on black should give the mid grey asserted below, #808080, with equal red,
        // green and blue.
        drag(s.a.noteEditTools!!.subMenuFontColors!!.findViewById(R.id.seekbar_value), 50)
        s.click(R.id.btnFontFaceTextView)
        // Each choice is stored as its index: font grid position 3 gives font 3, bold gives
        // fontStyle 1, the size drag of 30 gives textSize 30 and the third alignment child, index
        // 2, gives textAlign 2.
        s.pickAt(R.id.gridFontFace, 3)
        s.click(R.id.btnBoldFont)
        s.click(R.id.btnTextSizeTextView)
        drag(s.v(R.id.barTextSize), 30)
        s.click(R.id.btnTextAlignImageView)
        s.click(s.v<ViewGroup>(R.id.containerAligns).getChildAt(2))
        s.leave()
        val n = s.saved()
        assertEquals("#4EDBFE", n.bgColor)
        assertEquals("#808080", n.textColor)
        assertEquals(3, n.font)
        assertEquals(1, n.fontStyle)
        assertEquals(30, n.textSize)
        assertEquals(2, n.textAlign)
    }

    @Test
    fun backgroundThemeHolderAndPickedPhotoSaved() {
        val s = Session("Decor")
        s.click(R.id.editToolbarIconW)
        s.pickAt(R.id.backgroundPickerGrid, 3) // wood texture, id 41
        s.click(R.id.editToolbarIconX)
        s.pickAt(R.id.holderPickerGrid, 2)
        // The id is read from the picker's own list rather than written into the test, so the
        // assertion follows whatever holder sits at position 2.
        val holderId = s.a.holderPicker!!.items[2].id
        s.click(R.id.editToolbarIconW)
        s.pickAt(R.id.backgroundPickerGrid, 1) // the photo picker
        // Position 1 of the background grid starts an activity for a result; its request intent is
        // reused below to route the answer back.
        val pick = shadowOf(s.a).nextStartedActivityForResult
        assertNotNull(pick)
        val photo = File(app.cacheDir, "photo.png")
        // A 40 by 40 red PNG is written to the cache and returned as the picked file's Uri, as a
        // picker would return it.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, photo.outputStream())
        shadowOf(s.a).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Looper idling alternates with real sleeps, giving any work on other threads wall-clock
        // time to finish and post back; twenty rounds give four simulated seconds and one real
        // second.
        for (i in 0 until 20) { idle(200); Thread.sleep(50) }
        // The drawable is there only once the picked image was loaded, so this shows the loop
        // above waited long enough.
        assertNotNull(s.a.backgroundImage!!.drawable)
        s.leave()
        val n = s.saved()
        assertEquals(41, n.bgTheme)
        assertEquals(holderId, n.holder)
        // A non-null bgImageData means the picked image's bytes were stored in the note itself.
        assertNotNull(n.bgImageData)
    }

    @Test
    fun drawUndoRedoEraseSavedWithNote() {
        val s = Session("Sketch")
        s.click(R.id.editToolbarIconY)
        s.click(R.id.btnBackIcon) // pen tool
        s.click(R.id.btnPenColorImageView)
        s.click(s.a.noteEditTools!!.subMenuPenColors!!.findViewById<ViewGroup>(R.id.layout_swatches).getChildAt(3))
        s.click(R.id.btnPenSizeImageView)
        drag(s.v(R.id.barPenSize), 3)
        val draw = s.a.drawView!!
        // One stroke is a down, a move and an up sharing one down time, from (10, y) to (100, y +
        // 40); each complete gesture adds one entry to strokes.
        fun stroke(y: Float) {
            val t = SystemClock.uptimeMillis()
            draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, y, 0))
            draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60f, y + 20, 0))
            draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100f, y + 40, 0))
            idle()
        }
        stroke(10f); stroke(60f)
        assertEquals(2, draw.strokes.size)
        val buttons = s.v<ViewGroup>(R.id.containerDrawButtons)
        val erase = s.v<ViewGroup>(R.id.containerEditButtons).getChildAt(0)
        // The draw buttons container takes a click as undo and a long click as redo, as the counts
        // below show.
        s.click(buttons) // undo
        assertEquals(1, draw.strokes.size)
        // Undo, redo and the erase button all show enabled
        assertEquals(listOf(1f, 1f, 1f), listOf(buttons.getChildAt(0).alpha, buttons.getChildAt(1).alpha, erase.alpha))
        assertTrue(buttons.performLongClick()) // redo
        assertEquals(2, draw.strokes.size)
        // A new stroke ends the redo history: nothing comes back, redo shows disabled
        s.click(buttons); stroke(110f)
        assertTrue(buttons.performLongClick())
        assertEquals(2, draw.strokes.size)
        assertEquals(0.3f, buttons.getChildAt(1).alpha)
        s.click(R.id.btnEraser)
        assertTrue(draw.eraserMode)
        s.leave()
        val n = s.saved()
        assertNotNull(n.drawData)
        // Swatch index 3 is stored as #E60000, and the size bar's progress 3 as penSize 12, so the
        // stored size is not the raw progress.
        assertEquals("#E60000", n.penColor)
        assertEquals(1, n.lastUsedTool)
        assertEquals(12, n.penSize)
    }

    @Test
    fun wrenchRotationTransparencyLockSaved() {
        val s = Session("Tools")
        s.click(R.id.editToolbarIconZ)
        s.click(R.id.tvRotation)
        // Rotation progress 10 is stored as angle 10; transparency progress 60 is stored as 60 and
        // shown as card alpha 0.6, the progress divided by 100.
        drag(s.v(R.id.angle_SeekBar), 10)
        s.click(R.id.tvTransparency)
        drag(s.v(R.id.alpha_SeekBar), 60)
        assertEquals(0.6f, s.a.noteCard!!.alpha, 0.01f)
        s.click(R.id.ivLock)
        val lock = s.a.wrenchTools!!.subMenuLock
        // Matching password and repeat lock the note as soon as both are set; no confirm click
        // comes before islocked turns true.
        lock.etPassword.setText("1234")
        lock.etRepeat.setText("1234")
        idle()
        assertTrue(s.a.wrenchTools!!.islocked)
        // The lock button unlocks a locked note; locking again from its menu
        s.click(R.id.ivLock)
        assertTrue(!s.a.wrenchTools!!.islocked)
        s.click(R.id.ivLock)
        lock.etPassword.setText("1234")
        lock.etRepeat.setText("1234")
        idle()
        assertTrue(s.a.wrenchTools!!.islocked)
        s.leave()
        val n = s.saved()
        assertEquals(10, n.angle)
        assertEquals(60, n.alpha)
        assertEquals("1234", n.password)
    }

    /** Wrench tools -> reminders -> tomorrow in the date picker -> set; then leave the editor. */
    private fun setReminderTomorrow(s: Session) {
        // Both grants come first: POST_NOTIFICATIONS so the reminder can be posted later, and
        // exact alarms so scheduling is allowed where Android asks for that permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        s.click(R.id.editToolbarIconZ)
        s.click(R.id.ivReminders)
        // Calendar.add rolls the month and year over, so the last day of a month gives the first
        // of the next; Calendar and DatePicker.updateDate both count months from 0, so the month
        // passes through unchanged.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        s.v<android.widget.DatePicker>(R.id.datePicker).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        s.click(R.id.ivReminders_set)
        s.leave()
    }

    /**
     * A getter, so each read takes the shadow of the AlarmManager service afresh.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun reminderAlarmNotificationTapOpensNoteListedAndClearCancels() {
        val s = Session("Call mum")
        setReminderTomorrow(s)
        assertNotNull(s.saved().dateReminder)
        // the reminders list shows the note
        s.grid()
        s.main.findViewById<View>(R.id.addButtonList).performClick(); idle()
        assertTrue(texts(s.main.window.decorView).contains("Call mum"))
        // single() also checks that the one reminder scheduled exactly one alarm.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // the alarm fires
        alarm.operation!!.send(); idle()
        val nm = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("reminders", posted.channelId)
        val tap = shadowOf(posted.contentIntent).savedIntent
        // The tap carries the note's _id as hex under extra_item_id, which is how the editor built
        // from it finds the same note.
        assertEquals(s.item._id.toHexString(), tap.getStringExtra("extra_item_id"))
        // the tap opens the note; there the reminder is cleared and the alarm cancelled
        s.edit = Robolectric.buildActivity(ActivityEdit::class.java, tap).setup(); idle()
        assertEquals("Call mum", s.v<EditText>(R.id.note_content).text.toString())
        s.click(R.id.editToolbarIconZ)
        // With a reminder already set, pressing set again clears it; the checks below expect no
        // date and no alarm.
        s.click(R.id.ivReminders_set)
        s.leave()
        assertNull(s.saved().dateReminder)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun acceptingTheRemindersListDialogClearsTheReminder() {
        val s = Session("Vet")
        setReminderTomorrow(s)
        s.grid()
        s.main.findViewById<View>(R.id.addButtonList).performClick(); idle()
        // Clicking the note in the list raises a confirm dialog; accepting it clears the reminder
        // and cancels the alarm but leaves the note out of the trash.
        Sel.card(s.main, "Vet").performClick(); idle()
        s.main.findViewById<View>(R.id.dialogValidationAccept).performClick(); idle()
        assertNull(s.saved().dateReminder)
        assertNull(s.saved().dateDeleted)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun deletingNoteFromEditorCancelsItsAlarm() {
        val s = Session("Dentist")
        setReminderTomorrow(s)
        assertEquals(1, alarms.scheduledAlarms.size)
        // leave() destroyed the first editor, so the note is opened again from the grid.
        s.grid(); s.open("Dentist")
        s.click(R.id.editAction3)
        s.click(R.id.trashPopupConfirm)
        assertTrue(s.a.isFinishing)
        // Deleting only sets dateDeleted; the note stays in the realm, which is why saved() still
        // finds it.
        assertNotNull(s.saved().dateDeleted)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun emptiedNoteIsKeptEmptyAndItsTextNotShared() {
        val s = Session("Scratch")
        s.v<EditText>(R.id.note_content).setText("")
        s.click(R.id.editToolbarIconA)
        // keep_size shares the text; with the text empty no activity starts, and the empty-message
        // toast appears instead.
        s.click(R.id.button_share_option_keep_size)
        assertNull(shadowOf(s.a).nextStartedActivity)
        assertEquals(app.getString(R.string.error_message_empty_msg), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        s.leave()
        // An emptied note is saved with empty text rather than moved to the trash.
        assertEquals("", s.saved().text)
        assertNull(s.saved().dateDeleted)
    }

    @Test
    fun shareTextAndDrawingFromEditor() {
        // The drawing is set on the unmanaged item before it is copied, so the note starts with a
        // 20 by 20 blue PNG as drawData.
        val s = Session("Share me") { it.drawData = java.io.ByteArrayOutputStream().also { o ->
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, o) }.toByteArray() }
        s.click(R.id.editToolbarIconA)
        s.click(R.id.button_share_option_keep_size) // text
        val text = shadowOf(s.a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, text.action)
        assertEquals("Share me", text.getStringExtra(Intent.EXTRA_TEXT))
        s.click(R.id.editToolbarIconA)
        // fit_large shares the drawing as a PNG through the FileProvider, written to notes/0.png
        // in the cache; the Uri's authority must match the provider for the share to resolve.
        s.click(R.id.button_share_option_fit_large) // drawing
        val image = shadowOf(s.a).nextStartedActivity
        assertEquals("image/png", image.type)
        val uri = image.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.obbelix.widget.stickynotes.fileprovider", uri.authority)
        assertTrue(File(app.cacheDir, "notes/0.png").length() > 0)
    }
}
