/*
 * Drives ActivityEditFolder the way ActivityMain's result launchers use it and checks which folder
 * changes reach the realm and the grid. openEditor performs a click on the main screen, takes the
 * intent started for a result and builds the editor from it, pausing the main screen before and
 * stopping it after. finish or handBack closes the round trip: the main screen is restarted, given
 * the editor's result code and intent, then resumed, which matches how the system delivers a
 * result. Stored state is read back with find, by the item's text, and the grid through the
 * current fragment's list.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.data.WeeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 9 and 10: ActivityEditFolder started by ActivityMain's result launchers, its result handed back. */
@RunWith(RobolectricTestRunner::class)
class FolderEditorTest {

    // The repository is a process-wide singleton: each test starts the app with a fresh one.
    @Before fun freshRepository() { NoteSyncRepository.instance = null }

    /** Runs the posted work and the next frames, so the grid lays out its new rows. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Set by launch() and reused by every helper to pause, stop, restart and resume the one main
     * screen of a test.
     */
    private lateinit var mainController: ActivityController<ActivityMain>

    private fun launch(): ActivityMain {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        mainController = Robolectric.buildActivity(ActivityMain::class.java, intent).setup()
        idle()
        return mainController.get()
    }

    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.isShown) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    /**
     * Only the current fragment's list is searched, so texts elsewhere on the main screen do not
     * count.
     */
    private fun grid(main: ActivityMain) = texts(main.getCurrentFragment()!!.recyclerView!!)

    /** Clicks the grid card that shows [text]. */
    private fun clickCard(main: ActivityMain, text: String) {
        // Depth-first search for a shown TextView whose whole text equals text; the !! below fails
        // the test if no card shows it.
        fun find(v: View): TextView? = if (v is TextView && v.isShown && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View = find(main.getCurrentFragment()!!.recyclerView!!)!!
        // Climbs from the label to the nearest ancestor with a click listener, which is the view
        // that takes the card's click.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); idle()
    }

    /** Runs [click] on the main screen and drives the folder editor it started for a result. */
    private fun openEditor(main: ActivityMain, click: () -> Unit): Pair<Intent, ActivityEditFolder> {
        click(); idle()
        // Taken from the for-result queue, so only a start made for a result is found; the intent
        // is kept as the request that receiveResult must match later.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        mainController.pause()
        val editor = Robolectric.buildActivity(ActivityEditFolder::class.java, started).setup().get()
        mainController.stop()
        idle()
        return started to editor
    }

    /** Hands the editor's result back to ActivityMain through its result launcher. */
    private fun finish(main: ActivityMain, started: Intent, editor: ActivityEditFolder, button: Int = R.id.btnOK): Int {
        editor.findViewById<View>(button).performClick(); idle()
        return handBack(main, started, editor)
    }

    /** As the system does when the editor has finished: ActivityMain restarts, takes the result and resumes. */
    private fun handBack(main: ActivityMain, started: Intent, editor: ActivityEditFolder): Int {
        val shadow = shadowOf(editor)
        // Fails at once if the clicked button did not make the editor finish.
        assertTrue(editor.isFinishing)
        mainController.restart()
        // receiveResult matches the original request intent to the launcher that registered it;
        // resultIntent is null when the editor set only a code, and is passed on as it is.
        shadow.resultIntent.let { shadowOf(main).receiveResult(started, shadow.resultCode, it) }
        mainController.resume(); idle()
        return shadow.resultCode
    }

    private fun openEditor(main: ActivityMain, button: Int) = openEditor(main) { main.findViewById<View>(button).performClick() }

    /**
     * Looks the item up by exact text in the local realm and takes the first match; it is null
     * when no item has that text, so a renamed folder is checked under its new name.
     */
    private fun find(text: String) = NoteSyncRepository.openLocalRealm()!!.where(WeeItem::class.java).equalTo("text", text).findFirst()

    @Test
    fun createRenameRecolourAndTrashAFolder() {
        val main = launch()
        // Declared with var so later steps can reassign started and editor through let.
        var (started, editor) = openEditor(main, R.id.addButtonFolder)
        editor.etFolderName.setText("Projects")
        assertEquals(Activity.RESULT_OK, finish(main, started, editor))
        assertTrue(grid(main).contains("Projects"))

        clickCard(main, "Projects")
        openEditor(main, R.id.editFolderSelectedLayoutTopBar).let { started = it.first; editor = it.second }
        // The button labelled "Name" opens the name field (and does not close the editor).
        val named = ArrayList<View>().also { editor.window.decorView.findViewsWithText(it, "Name", View.FIND_VIEWS_WITH_TEXT) }
        // findViewsWithText matches by substring without regard to case, so hidden matches are
        // dropped and exactly one shown view must remain.
        named.single { it.isShown }.performClick(); idle()
        assertTrue(editor.menuName.isShown)
        assertFalse(editor.isFinishing)
        editor.etFolderName.setText("Plans")
        editor.findViewById<View>(R.id.btnColor).performClick(); idle()
        // Swatch index 2 is stored as #96E996; the stored value is uppercased before comparing, so
        // its letter case does not matter.
        editor.findViewById<LinearLayout>(R.id.layout_swatches).getChildAt(2).performClick()
        assertEquals(Activity.RESULT_OK, finish(main, started, editor))
        assertEquals("Plans", main.findViewById<TextView>(R.id.textViewFolderNameTopBar).text.toString())
        assertEquals("#96E996", find("Plans")!!.bgColor?.uppercase())

        openEditor(main, R.id.editFolderSelectedLayoutTopBar).let { started = it.first; editor = it.second }
        finish(main, started, editor, R.id.btnTrash)
        // Trashing sets dateDeleted, leaves the folder and hides it from the grid.
        assertNotNull(find("Plans")!!.dateDeleted)
        assertNull(main.getCurrentFolderItem())
        assertFalse(grid(main).contains("Plans"))
        // Clicking deleteIcon makes the grid list the trashed folder again.
        main.findViewById<View>(R.id.deleteIcon).performClick(); idle()
        assertTrue(grid(main).contains("Plans"))
    }

    @Test
    fun lockOpenAndUnlockAFolder() {
        NoteSyncRepository.openLocalRealm()!!.executeTransaction {
            // Both sides of the link are set in one transaction: the note's container points at
            // the folder, and the folder's contents hold the note.
            val folder = it.copyToRealm(WeeItem(text = "Vault", isFolder = true))
            it.copyToRealm(WeeItem(text = "Inside", container = folder)).also { n -> folder.contents.add(n) }
        }
        val main = launch()
        clickCard(main, "Vault")
        // A mismatched repeat is refused: nothing is saved.
        var (started, editor) = openEditor(main, R.id.lockFolderButton)
        editor.menuLock.etPassword.setText("1234"); editor.menuLock.etRepeat.setText("1243")
        // With the repeat differing the editor stays unlocked, and OK then returns RESULT_CANCELED
        // and stores no password.
        assertFalse(editor.locked)
        assertEquals(Activity.RESULT_CANCELED, finish(main, started, editor))
        assertNull(find("Vault")!!.password)
        // A matching one locks the folder and its contents.
        openEditor(main, R.id.lockFolderButton).let { started = it.first; editor = it.second }
        editor.menuLock.etPassword.setText("1234"); editor.menuLock.etRepeat.setText("1234")
        assertTrue(editor.locked)
        assertEquals(Activity.RESULT_OK, finish(main, started, editor))
        assertEquals(editor.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast())
        assertEquals("1234", find("Vault")!!.password)
        // Locking the folder also marks the note inside it through hasLockedParent.
        assertTrue(find("Inside")!!.hasLockedParent)

        // The locked folder opens only after the right password.
        main.findViewById<View>(R.id.homeFolderLayoutTopBar).performClick(); idle()
        // With the folder locked, clicking its card starts the folder editor for a result instead
        // of opening the folder.
        openEditor(main) { clickCard(main, "Vault") }.let { started = it.first; editor = it.second }
        editor.menuLock.etPassword.setText("9999")
        finish(main, started, editor)
        assertEquals(editor.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast())
        // A wrong password followed by OK leaves the main screen outside the folder.
        assertNull(main.getCurrentFolderItem())
        openEditor(main) { clickCard(main, "Vault") }.let { started = it.first; editor = it.second }
        editor.menuLock.etPassword.setText("1234")
        // The right password finishes the editor by itself with RESULT_OK, so the result is handed
        // back without pressing any button.
        assertEquals(Activity.RESULT_OK, handBack(main, started, editor))
        assertEquals("Vault", main.getCurrentFolderItem()?.text)
        assertTrue(grid(main).contains("Inside"))

        // The lock button removes the lock.
        openEditor(main, R.id.lockFolderButton).let { started = it.first; editor = it.second }
        // btnLock on a locked folder removes the password and clears hasLockedParent on the note
        // inside.
        editor.findViewById<View>(R.id.btnLock).performClick()
        assertEquals(editor.getString(R.string.folder_lock_removed), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, finish(main, started, editor))
        assertNull(find("Vault")!!.password)
        assertFalse(find("Inside")!!.hasLockedParent)
    }

    @Test
    fun aNoteLockedFromTheWrenchToolsAsksForItsPassword() {
        NoteSyncRepository.openLocalRealm()!!.executeTransaction { it.copyToRealm(WeeItem(text = "Diary")) }
        val main = launch()
        fun openNote(): ActivityEdit {
            // The only card; a locked note's card hides its text.
            main.getCurrentFragment()!!.recyclerView!!.getChildAt(0).performClick(); idle()
            mainController.pause()
            // The note is opened with a plain start, not for a result, so its intent comes from
            // nextStartedActivity.
            val edit = Robolectric.buildActivity(ActivityEdit::class.java, shadowOf(main).nextStartedActivity).setup().get()
            mainController.stop(); idle()
            return edit
        }
        var edit = openNote()
        edit.wrenchButton!!.performClick(); idle()
        val tools = edit.wrenchTools!!
        tools.ivLock.performClick(); idle()
        tools.subMenuLock.etPassword.setText("42"); tools.subMenuLock.etRepeat.setText("24")
        // A differing repeat leaves the note unlocked; setting the repeat to match locks it and
        // raises the lock-set toast.
        assertFalse(tools.islocked)
        tools.subMenuLock.etRepeat.setText("42")
        assertEquals(edit.getString(R.string.notification_lock_set), ShadowToast.getTextOfLatestToast())
        edit.findViewById<View>(2131296387).performClick(); idle()
        // The click must finish the editor; the main screen is then restarted and resumed, and the
        // password is stored as typed.
        assertTrue(edit.isFinishing)
        mainController.restart().resume(); idle()
        assertEquals("42", find("Diary")!!.password)

        edit = openNote()
        val lock = edit.wrenchTools!!.subMenuLock
        // On reopening, the locked note's text field stays hidden until the password field holds
        // the right value; a wrong value changes nothing.
        assertEquals(View.GONE, edit.noteEditText!!.visibility)
        lock.etPassword.setText("41"); idle()
        assertEquals(View.GONE, edit.noteEditText!!.visibility)
        lock.etPassword.setText("42"); idle()
        assertEquals(View.VISIBLE, edit.noteEditText!!.visibility)
    }
}
