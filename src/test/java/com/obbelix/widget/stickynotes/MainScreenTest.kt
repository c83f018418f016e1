/*
 * Launches the main screen as the launcher would and drives its grid, menus and dialogs with real
 * clicks. Notes are seeded straight into the local realm before launch(), and the grid's contents
 * are read back as the visible texts of its cells. Option choices are checked twice: once in the
 * shared preferences they are saved to, and once in the grid or fragment mode they produce. Every
 * click is followed by a one-second idle, so animations and posted updates have run before the
 * assertions.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.data.WeeItem
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import utils.StoreManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Both are set by launch(), which every test calls before touching the screen.
     */
    private lateinit var main: ActivityMain
    private lateinit var controller: ActivityController<ActivityMain>

    /** The shared singletons outlive a test (and keep the last test's realm). */
    @Before
    fun reset() {
        // Clearing the repository also drops the realm the previous test left open.
        NoteSyncRepository.instance = null
        StoreManager.instance = null
    }

    /**
     * Opens the local realm through the repository and runs the whole block as one write
     * transaction.
     */
    private fun realm(block: (Realm) -> Unit) = NoteSyncRepository.openLocalRealm()!!.executeTransaction(block)

    /**
     * The file the screen saves its options to, read here to check what was kept.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE)

    private fun launch(): ActivityMain {
        val app = RuntimeEnvironment.getApplication()
        // Uses the package's launcher intent, so the test fails if the main activity is not the
        // launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(ActivityMain::class.java, intent).setup()
        main = controller.get()
        idle()
        return main
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun click(id: Int, root: View = main.window.decorView) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails the test here.
        assertTrue(root.findViewById<View>(id).performClick())
        idle()
    }

    /**
     * Walks the view tree depth-first and keeps only shown, non-empty TextViews. The result
     * follows cell order, which the sort test depends on.
     */
    private fun texts(view: View = grid(), out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun grid(): RecyclerView = main.getCurrentFragment()!!.recyclerView!!

    /** Clicks the grid cell that shows [text]. */
    private fun clickCell(text: String) {
        val rv = grid()
        // Takes the first laid-out cell whose texts contain the given text.
        val cell = (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).contains(text) }
        assertTrue(cell.performClick())
        idle()
    }

    private fun nextStarted(): Intent? = shadowOf(main).nextStartedActivity

    /**
     * The fragment's summary view stands for the empty state.
     */
    private fun emptyStateShown() = main.getCurrentFragment()!!.summaryView!!.visibility == View.VISIBLE

    @Test
    fun folderOpensFromTheGridAndHomeAndBackReturnToTheRoot() {
        realm {
            val folder = it.copyToRealm(WeeItem(text = "Work", isFolder = true))
            it.copyToRealm(WeeItem(text = "Buy milk"))
            it.copyToRealm(WeeItem(text = "Inside", container = folder))
            it.copyToRealm(WeeItem(text = "Empty", isFolder = true))
        }
        launch()
        clickCell("Work")
        assertEquals("Work", main.tvTopMenuFolderName.text.toString())
        assertTrue(texts().contains("Inside"))
        assertFalse(texts().contains("Buy milk"))
        click(R.id.homeFolderLayoutTopBar)
        assertTrue(texts().contains("Buy milk"))
        clickCell("Work")
        // Back from inside a folder must clear the current folder, leaving the root shown.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertNull(main.getCurrentFolderItem())
        assertTrue(texts().contains("Buy milk"))
        // An empty folder shows the empty state.
        clickCell("Empty")
        assertTrue(emptyStateShown())
    }

    @Test
    fun trashIconShowsTheDeletedItems() {
        realm {
            it.copyToRealm(WeeItem(text = "Old note", dateDeleted = Date()))
            it.copyToRealm(WeeItem(text = "Live note"))
        }
        launch()
        click(R.id.deleteIcon)
        // Mode 1 is the trash, which lists only deleted items. The filter drops other labels that
        // do not end in "note".
        assertEquals(1, main.getCurrentFragment()!!.mode)
        assertEquals(listOf("Old note"), texts().filter { it.endsWith("note") })
        // Leaving by the same icon with a selection ends the selection: its bar goes with it.
        click(R.id.selectAllIcon)
        click(R.id.deleteIcon)
        assertEquals(0, main.getCurrentFragment()!!.mode)
        // After the selection ends, the screen must reset the bottom margin that made room for the
        // selection bar.
        assertEquals(0, (main.findViewById<View>(R.id.selectionConstraintLayout).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }

    @Test
    fun remindersButtonShowsTheNotesWithAReminder() {
        realm {
            it.copyToRealm(WeeItem(text = "Call mum", dateReminder = Date()))
            it.copyToRealm(WeeItem(text = "No alarm"))
        }
        launch()
        click(R.id.addButtonList)
        // Mode 2 lists only notes that have a reminder date.
        assertEquals(2, main.getCurrentFragment()!!.mode)
        assertTrue(texts().contains("Call mum"))
        assertFalse(texts().contains("No alarm"))
    }

    @Test
    fun searchShowsMatchesAndAnEmptyState() {
        realm {
            it.copyToRealm(WeeItem(text = "Groceries list"))
            it.copyToRealm(WeeItem(text = "Holiday plans"))
        }
        launch()
        click(R.id.dropButtonFolderContents)
        assertEquals(3, main.getCurrentFragment()!!.mode)
        // Search is mode 3, and with no query yet it shows the empty state.
        assertTrue(emptyStateShown())
        val input = main.findViewById<EditText>(R.id.tap_args_resolved_input)
        input.setText("groc")
        idle()
        // The query is readable on what is behind it (the search card takes the app's colour).
        val behind = (input.background as? ColorDrawable)?.color
            ?: main.findViewById<androidx.cardview.widget.CardView>(R.id.folderIntroCardView).cardBackgroundColor.defaultColor
        // 4.5 is the contrast ratio WCAG asks for normal-sized text.
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(input.currentTextColor, behind) > 4.5)
        assertTrue(texts().contains("Groceries list"))
        assertFalse(texts().contains("Holiday plans"))
        assertFalse(emptyStateShown())
    }

    @Test
    fun newNoteOpensTheEditorOnlyWithQuickEdit() {
        launch()
        click(R.id.addButtonNote)
        val intent = nextStarted()!!
        assertEquals(ActivityEdit::class.java.name, intent.component!!.className)
        val id = intent.getStringExtra("extra_item_id")
        // The note exists in the realm before the editor opens, and its id is passed as an extra.
        assertNotNull(main.getRealmManager().findItem(id))
        // The new-items row switches the action: the next note is only added.
        click(R.id.newItemsActionLayoutMenuSettings)
        // One click switches the new-item action to 1, which the subtitle also shows.
        assertEquals(1, prefs().getInt("key_new_item_action", 0))
        val row = main.findViewById<View>(R.id.newItemsActionLayoutMenuSettings)
        assertEquals(main.getString(R.string.str_anim_text_view_subtitle),
            row.findViewById<TextView>(R.id.itemsDisplaySubtitle).text.toString())
        click(R.id.addButtonNote)
        assertNull(nextStarted())
        // The second note is only added, so the grid holds both new notes.
        assertEquals(2, grid().adapter!!.itemCount)
    }

    @Test
    fun newFolderOpensTheFolderEditorAndItsResultAddsTheFolder() {
        launch()
        click(R.id.addButtonFolder)
        val intent = shadowOf(main).nextStartedActivityForResult
        assertEquals(ActivityEditFolder::class.java.name, intent.intent.component!!.className)
        val data = Intent().putExtra("extra_new_item_flag", true).putExtra("extra_new_item_text", "Projects")
            .putExtra("extra_new_item_bg", "#FF0000")
        // The folder editor covers the main screen, which comes back to the front with the result.
        controller.pause().stop()
        shadowOf(main).receiveResult(intent.intent, Activity.RESULT_OK, data)
        controller.restart().resume()
        idle()
        assertTrue(texts().contains("Projects"))
    }

    @Test
    fun sortOptionsReorderTheGridAndAreKept() {
        realm {
            // Creation dates and manual order run opposite ways, so every sort option gives a
            // distinct order.
            it.copyToRealm(WeeItem(text = "Banana", dateCreated = Date(1000), millisOrder = 3))
            it.copyToRealm(WeeItem(text = "Apple", dateCreated = Date(2000), millisOrder = 2))
            it.copyToRealm(WeeItem(text = "Cherry", dateCreated = Date(3000), millisOrder = 1))
        }
        launch()
        click(R.id.menuButtonAllIcons)
        assertEquals(View.VISIBLE, main.cvMenuGear.visibility)
        click(R.id.iconLayoutMenuSortingAlphabetically)
        assertEquals(1, prefs().getInt("key_sort_option", 0))
        // The repository's option 1 is newest created first, 2 oldest first.
        assertEquals(listOf("Cherry", "Apple", "Banana"), texts())
        click(R.id.iconLayoutMenuSortingAlphabetically)
        assertEquals(2, prefs().getInt("key_sort_option", 0))
        // A second click on the same icon moves to option 2, the reverse order.
        assertEquals(listOf("Banana", "Apple", "Cherry"), texts())
        click(R.id.iconLayoutMenuSortingDateCreated)
        assertEquals(3, prefs().getInt("key_sort_option", 0))
        click(R.id.iconLayoutMenuSortingManual)
        assertEquals(0, prefs().getInt("key_sort_option", -1))
        // Manual order puts the higher millisOrder first: Banana (3), Apple (2), Cherry (1).
        assertEquals(listOf("Banana", "Apple", "Cherry"), texts())
    }

    @Test
    fun layoutDirectionAndFolderContentsChangeTheGridAndAreKept() {
        realm { it.copyToRealm(WeeItem(text = "One")) }
        prefs().edit().putInt("key_grid_size", 1).apply()
        launch()
        // A grid size of 1 saved before launch must show as the label "M".
        assertEquals("M", main.findViewById<TextView>(R.id.grid_label_search).text.toString())
        click(R.id.iconLayoutMenuLayoutDirectionVertical)
        assertEquals(0, prefs().getInt("key_layout_direction", 1))
        // After this click the direction is saved as 0, and the grid must scroll horizontally.
        assertEquals(RecyclerView.HORIZONTAL, (grid().layoutManager as GridLayoutManager).orientation)
        assertEquals(0, main.getCurrentFragment()!!.adapter!!.viewMode)
        click(R.id.showFolderContentsSwitch)
        assertTrue(prefs().getBoolean("key_show_folder_contents", false))
        assertTrue(main.getCurrentFragment()!!.adapter!!.showNested)
    }

    @Test
    fun backgroundColourDialogTintsTheScreenAndKeepsTheColour() {
        launch()
        click(R.id.colorIconLayoutTopBar)
        assertEquals(main.cvDialogBGColor, main.currentDialog)
        // The second recent colour (#FF9800 by default) tints the screen at once.
        val swatches = main.appBGColorPicker.findViewById<ViewGroup>(R.id.layout_swatches)
        // Swatch index 1 is the second recent colour. Clicking it tints the screen before anything
        // is accepted.
        assertTrue(swatches.getChildAt(1).performClick())
        idle()
        assertEquals(0xFFFF9800.toInt(), (main.findViewById<View>(R.id.main).background as ColorDrawable).color)
        click(R.id.dialogAppBackgroundAcceptIconImageView)
        val saved = prefs().getString("key_app_bg_color", null)!!
        assertEquals("#FF9800", saved.uppercase())
        // Accepting saves the colour and adds it to the recent-colours list.
        assertTrue(prefs().getString("sd_last_colors_app_bg", "")!!.contains(saved))
    }

    @Test
    fun aboutDialogShowsTheVersionAndItsLinksSendIntents() {
        launch()
        click(R.id.infoLayoutMenuSettings)
        assertEquals(main.dialogAbout, main.currentDialog)
        // The dialog must show the app's version name and code.
        assertEquals("Version 6.1.2 (99)", main.findViewById<TextView>(R.id.dialogAboutAppVersion).text.toString())
        for (id in listOf(R.id.dialogAboutOtherAppsIcon, R.id.dialogAboutPrivacyPolicyIcon, R.id.dialogAboutTwitterIcon,
            R.id.dialogAboutGithubIcon)) {
            // Each link must start a view intent. nextStarted pops it, so each check sees only its
            // own click.
            click(id)
            assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
        }
        click(R.id.dialogAboutReportabugIcon)
        val bug = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, bug.action)
        // The bug report goes out as a mailto SENDTO intent.
        assertEquals("mailto", bug.data!!.scheme)
    }
}
