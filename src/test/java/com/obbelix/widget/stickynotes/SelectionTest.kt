/*
 * Exercises selection mode, the trash, moving, copying, reordering and sharing on the main list,
 * with notes seeded in Realm before each launch. Sel holds the shared steps. It finds a card by
 * the text shown in its row, and it drives drags by handing built DragEvents straight to a view's
 * drag listener, read through reflection. A long press starts a drag, and dropping a card on
 * itself selects it. Before each test, the reset clears the repository and store singletons and
 * FileProvider's static path cache. That cache would otherwise keep the previous test's data
 * directory.
 */
package com.obbelix.widget.stickynotes

import android.content.ClipDescription
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.Date
import utils.StoreManager

/** Shared steps: start from the launcher, find cards by their text, drive drags with real DragEvents. */
object Sel {
    fun realm(): Realm = NoteSyncRepository.openLocalRealm()!!

    /**
     * Runs only the tasks already due; no clock time passes.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun launch(): ActivityMain {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * findFirst returns null when no note has this text, which lets tests assert that a note was
     * removed.
     */
    fun item(text: String): WeeItem? = realm().where(WeeItem::class.java).equalTo("text", text).findFirst()

    /**
     * Depth-first search that stops at the first shown TextView whose text matches exactly.
     */
    fun shown(view: View, text: String): Boolean {
        if (view is TextView && view.isShown && view.text.toString() == text) return true
        if (view is ViewGroup) for (i in 0 until view.childCount) if (shown(view.getChildAt(i), text)) return true
        return false
    }

    /** The list row showing [text]. */
    fun card(main: ActivityMain, text: String): View {
        val list = main.getCurrentFragment()!!.recyclerView!!
        for (i in 0 until list.childCount) if (shown(list.getChildAt(i), text)) return list.getChildAt(i)
        throw AssertionError("no card $text")
    }

    /**
     * Every drag event carries the same clip description, so the listeners see one kind of drag
     * content.
     */
    fun event(action: Int): DragEvent = DragEventBuilder.newBuilder().setAction(action)
        .setClipDescription(ClipDescription("weenote", arrayOf("weenote"))).build()

    /** Hands a real DragEvent to the drag listener the app set on [view]. */
    fun drag(view: View, action: Int): Boolean {
        // View offers no public getter for its drag listener, so it is read from the private
        // listener-info holder. !! fails if the view never had listeners set, and the cast fails
        // if no drag listener was set.
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(view)!!
        val listener = info.javaClass.getDeclaredField("mOnDragListener").apply { isAccessible = true }.get(info)
        return (listener as View.OnDragListener).onDrag(view, event(action))
    }

    /** Long press starts the drag (manual sort); dropping the card on itself selects it. */
    fun select(main: ActivityMain, text: String) {
        val card = card(main, text)
        assertTrue(card.performLongClick())
        // The drop lands on the card that was just long-pressed, which selects it instead of
        // moving it.
        drag(card, DragEvent.ACTION_DROP)
        idle()
    }

    fun click(main: ActivityMain, id: Int) {
        main.findViewById<View>(id).performClick()
        idle()
    }

    fun count(main: ActivityMain) = main.findViewById<TextView>(R.id.itemsSelectedTV).text.toString()

    /** On screen: shown, laid out and inside the window. */
    fun onScreen(view: View): Boolean {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val root = view.rootView
        return view.isShown && view.width > 0 && at[0] >= 0 && at[1] >= 0 && at[0] + view.width <= root.width && at[1] + view.height <= root.height
    }
}

@RunWith(RobolectricTestRunner::class)
class SelectionTest {
    @Before
    fun reset() {
        NoteSyncRepository.instance = null
        StoreManager.instance = null
        // FileProvider keeps its paths per authority in a static cache across tests (each has its own data dir)
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
    }

    /**
     * Orders go 100000 × (count − index), so A, B, C get 300000, 200000, 100000. The list shows
     * larger orders first, so the texts appear in the given order.
     */
    private fun notes(vararg texts: String) = Sel.realm().executeTransaction { r ->
        texts.forEachIndexed { i, t -> r.copyToRealm(WeeItem(text = t).apply { millisOrder = 100000L * (texts.size - i) }) }
    }

    @Test
    fun longPressSelectsThenSelectAllAndCancel() {
        notes("A", "B", "C")
        val main = Sel.launch()
        Sel.select(main, "A")
        val adapter = main.getCurrentFragment()!!.adapter!!
        assertTrue(adapter.selectionMode)
        // The counter reads "n selected" and updates with every tap while selection mode is on.
        assertEquals("1 selected", Sel.count(main))
        Sel.card(main, "B").performClick()
        assertEquals("2 selected", Sel.count(main))
        Sel.click(main, R.id.selectAllIcon)
        assertEquals("3 selected", Sel.count(main))
        Sel.click(main, R.id.cancelSelectionModeIcon)
        assertFalse(adapter.selectionMode)
        // Cancelling leaves selection mode and empties the selection.
        assertTrue(adapter.selectedItems.isEmpty())
    }

    @Test
    fun aSelectedFolderCountsItsNotesAndTrashedWithItsPasswordKeepsThemLocked() {
        Sel.realm().executeTransaction { r ->
            val safe = r.copyToRealm(WeeItem(text = "Safe", isFolder = true, password = "1234").apply { millisOrder = 300000 })
            listOf("S1", "S2", "S3").forEach { safe.contents.add(r.copyToRealm(WeeItem(text = it, container = safe, hasLockedParent = true))) }
        }
        notes("A")
        val main = Sel.launch()
        Sel.select(main, "Safe")
        // A selected folder counts its three notes, not itself.
        assertEquals("3 selected", Sel.count(main))
        Sel.card(main, "A").performClick()
        assertEquals("4 selected", Sel.count(main))
        Sel.click(main, R.id.selectAllIcon)
        // Select all still gives 4, so the folder's notes are not counted twice.
        assertEquals("4 selected", Sel.count(main))
        Sel.click(main, R.id.deleteIconLayoutSelectionMode)
        assertNotNull(Sel.item("Safe")!!.dateDeleted)
        // Trashing the folder keeps its notes locked, so the password still guards them in the
        // trash.
        assertTrue(Sel.item("S1")!!.hasLockedParent)
    }

    @Test
    fun deleteToTrashThenDeleteForeverAndPurgeAtStart() {
        notes("A", "B")
        var main = Sel.launch()
        Sel.select(main, "A")
        Sel.click(main, R.id.deleteIconLayoutSelectionMode)
        assertNotNull(Sel.item("A")!!.dateDeleted)
        assertFalse(Sel.shown(main.window.decorView, "A"))
        // The trash opens in selection mode; the selected item is deleted for good after the confirm dialog.
        Sel.click(main, R.id.deleteIcon)
        // Mode 1 is the trash view, which opens directly in selection mode.
        assertEquals(1, main.getCurrentFragment()!!.mode)
        Sel.card(main, "A").performClick()
        Sel.click(main, R.id.deleteIconLayoutSelectionMode)
        assertEquals("Delete the selected items?", main.findViewById<TextView>(R.id.dialogTitleTV).text.toString())
        Sel.click(main, R.id.dialogValidationAccept)
        assertEquals("1 items deleted for good", ShadowToast.getTextOfLatestToast())
        // Delete for good only marks the note as terminated; it stays in Realm until the next
        // start.
        assertTrue(Sel.item("A")!!.termination)
        Sel.launch()
        // The relaunch removes the terminated note and leaves the untouched B in place.
        assertNull(Sel.item("A"))
        assertNotNull(Sel.item("B"))
    }

    @Test
    fun aTrashSelectionIsRestoredAfterTheConfirmDialog() {
        Sel.realm().executeTransaction { r -> listOf("A", "B").forEach { r.copyToRealm(WeeItem(text = it).apply { dateDeleted = Date() }) } }
        val main = Sel.launch()
        Sel.click(main, R.id.deleteIcon)
        Sel.card(main, "A").performClick()
        // Cancelling a trash selection asks whether to keep the items, and accepting restores only
        // the selected one.
        Sel.click(main, R.id.cancelSelectionModeIcon)
        assertEquals("Keep the selected items?", main.findViewById<TextView>(R.id.dialogTitleTV).text.toString())
        Sel.click(main, R.id.dialogValidationAccept)
        assertNull(Sel.item("A")!!.dateDeleted)
        assertNotNull(Sel.item("B")!!.dateDeleted)
    }

    @Test
    fun oldTrashIsPurgedAtStartRecentKept() {
        val day = 24L * 3600 * 1000
        Sel.realm().executeTransaction { r ->
            r.copyToRealm(WeeItem(text = "old").apply { dateDeleted = Date(System.currentTimeMillis() - 40 * day) })
            r.copyToRealm(WeeItem(text = "recent").apply { dateDeleted = Date(System.currentTimeMillis() - 10 * day) })
        }
        Sel.launch()
        // A 40-day-old deletion is purged at start and a 10-day-old one is kept, so the cutoff
        // lies between those ages.
        assertNull(Sel.item("old"))
        assertNotNull(Sel.item("recent"))
    }

    @Test
    fun deletingInAnEmptyTrashShowsTheToast() {
        val main = Sel.launch()
        Sel.click(main, R.id.deleteIcon)
        Sel.click(main, R.id.deleteIconLayoutSelectionMode)
        // With nothing selected, the delete action only shows this hint.
        assertEquals("Long-press items to select them", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoreADeletedNoteFoundBySearch() {
        Sel.realm().executeTransaction { it.copyToRealm(WeeItem(text = "lost").apply { dateDeleted = Date() }) }
        val main = Sel.launch()
        Sel.click(main, R.id.dropButtonFolderContents)
        // Setting the input's text and idling lets the list show the trashed note, which a tap
        // then offers to restore.
        main.findViewById<TextView>(R.id.tap_args_resolved_input).text = "lost"
        Sel.idle()
        Sel.card(main, "lost").performClick()
        Sel.click(main, R.id.dialogValidationAccept)
        assertNull(Sel.item("lost")!!.dateDeleted)
        assertEquals("1 items restored", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dragNoteOntoFolderMovesIt() {
        Sel.realm().executeTransaction { it.copyToRealm(WeeItem(text = "Work", isFolder = true)) }
        notes("A")
        val main = Sel.launch()
        val card = Sel.card(main, "A")
        assertTrue(card.performLongClick())
        // The main menu opens as the drag starts; the folder's drop icon takes the note.
        main.cvMenuMain.dispatchDragEvent(Sel.event(DragEvent.ACTION_DRAG_STARTED))
        Sel.idle()
        assertEquals(main.cvMenuMain.width.toFloat(), main.cvMenuMain.translationX)
        // Dropping on the folder card's drop icon puts the note into that folder and takes it off
        // the main list.
        Sel.drag(Sel.card(main, "Work").findViewById(R.id.drop_icon), DragEvent.ACTION_DROP)
        Sel.idle()
        assertEquals("Work", Sel.item("A")!!.container?.text)
        assertFalse(Sel.shown(main.getCurrentFragment()!!.recyclerView!!, "A"))
    }

    @Test
    fun dropAreasOfTheMenuCopyAndTrashTheDraggedNote() {
        notes("A", "B")
        val main = Sel.launch()
        assertTrue(Sel.card(main, "A").performLongClick())
        Sel.idle()
        // A drop on this menu area creates a second note with the same text.
        Sel.drag(main.findViewById(R.id.cancelIcon), DragEvent.ACTION_DROP)
        Sel.idle()
        assertEquals(2, Sel.realm().where(WeeItem::class.java).equalTo("text", "A").findAll().size)
        // The drag ends for the list's edge targets too, which forget the dragged note.
        Sel.drag(main.getCurrentFragment()!!.dragTargetOne!!, DragEvent.ACTION_DRAG_ENDED)
        assertTrue(Sel.card(main, "B").performLongClick())
        // The drag starts for every view of the window: the trash target must then be on screen.
        main.window.decorView.dispatchDragEvent(Sel.event(DragEvent.ACTION_DRAG_STARTED))
        // A full second is run rather than only due tasks, so delayed work posted after the drag
        // start also runs before the trash target's position is measured.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val trash = main.findViewById<View>(R.id.okIcon)
        assertTrue(Sel.onScreen(trash))
        Sel.drag(trash, DragEvent.ACTION_DROP)
        Sel.idle()
        assertNotNull(Sel.item("B")!!.dateDeleted)
    }

    @Test
    fun aNoteCopiedInsideAFolderJoinsTheFolder() {
        Sel.realm().executeTransaction { r ->
            val work = r.copyToRealm(WeeItem(text = "Work", isFolder = true))
            work.contents.add(r.copyToRealm(WeeItem(text = "In", container = work)))
        }
        val main = Sel.launch()
        Sel.card(main, "Work").performClick()
        Sel.idle()
        assertTrue(Sel.card(main, "In").performLongClick())
        Sel.drag(main.findViewById(R.id.cancelIcon), DragEvent.ACTION_DROP)
        Sel.idle()
        // The copy is placed inside the same folder, next to the original.
        assertEquals(listOf("In", "In"), Sel.item("Work")!!.contents.map { it.text })
    }

    @Test
    fun moveDialogMovesTheSelectionToThePickedFolder() {
        Sel.realm().executeTransaction { it.copyToRealm(WeeItem(text = "Work", isFolder = true)) }
        notes("A", "B")
        val main = Sel.launch()
        Sel.select(main, "A")
        Sel.card(main, "B").performClick()
        Sel.click(main, R.id.moveChevron)
        val picker = main.findViewById<RecyclerView>(R.id.rvHorizontal)
        // Work is the only folder, so it is the first entry in the picker.
        picker.getChildAt(0).performClick()
        Sel.idle()
        Sel.click(main, R.id.buMainFolder)
        assertEquals("Work", Sel.item("A")!!.container?.text)
        assertEquals("Work", Sel.item("B")!!.container?.text)
        assertEquals("2 items moved to Work", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newFolderFromTheSelectionTakesTheItems() {
        notes("A")
        val main = Sel.launch()
        Sel.select(main, "A")
        Sel.click(main, R.id.dropMoveFolder)
        // The selection action starts the folder editor for a result and flags it as a move into a
        // new folder.
        val started = shadowOf(main).nextStartedActivityForResult
        assertTrue(started.intent.getBooleanExtra("extra_is_move_to_folder", false))
        val editor = Robolectric.buildActivity(ActivityEditFolder::class.java, started.intent).setup().get()
        editor.findViewById<TextView>(R.id.folderNameTextEdit).text = "New"
        editor.onBackPressedDispatcher.onBackPressed()
        Sel.idle()
        val result = shadowOf(editor)
        // The editor's result is fed back to the main activity by hand, as the system would do,
        // and that moves the selection into the new folder.
        shadowOf(main).receiveResult(started.intent, result.resultCode, result.resultIntent)
        Sel.idle()
        assertEquals("New", Sel.item("A")!!.container?.text)
    }

    @Test
    fun manualReorderByDragKeepsItsPlaceAfterRestart() {
        notes("A", "B", "C")
        val main = Sel.launch()
        val a = Sel.item("A")!!.millisOrder
        val b = Sel.item("B")!!.millisOrder
        val card = Sel.card(main, "C")
        assertTrue(card.performLongClick())
        // C (last) dropped on B goes between A and B.
        Sel.drag(Sel.card(main, "B"), DragEvent.ACTION_DROP)
        Sel.idle()
        // Orders are A 300000 and B 200000, so C is given the midpoint (300000 + 200000) / 2 =
        // 250000. That places it between A and B.
        assertEquals((a + b) / 2, Sel.item("C")!!.millisOrder)
        val list = Sel.launch().getCurrentFragment()!!.adapter!!.dataSet.map { it.text }
        // A new launch reads the stored orders again, so the new place survives a restart.
        assertEquals(listOf("A", "C", "B"), list)
    }

    @Test
    fun shareSelectionAsTextAndAsImages() {
        val png = ByteArrayOutputStream().also {
            // A real 4×4 PNG gives the note drawing data that can be turned into an image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        Sel.realm().executeTransaction {
            it.copyToRealm(WeeItem(text = "one").apply { millisOrder = 2; drawData = png })
            it.copyToRealm(WeeItem(text = "two").apply { millisOrder = 1 })
        }
        val main = Sel.launch()
        Sel.select(main, "one")
        Sel.card(main, "two").performClick()
        Sel.click(main, R.id.shareIconLayoutSelectionMode)
        Sel.click(main, R.id.button_share_option_keep_size)
        val text = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, text.action)
        // Sharing as text joins the selected notes as "# text" lines, in list order: "one" (order
        // 2) comes before "two" (order 1).
        assertEquals("# one\n# two\n", text.getStringExtra(Intent.EXTRA_TEXT))

        Sel.select(main, "one")
        Sel.click(main, R.id.shareIconLayoutSelectionMode)
        Sel.click(main, R.id.button_share_option_fit_large)
        val image = shadowOf(main).nextStartedActivity
        val uri = image.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared through the app's FileProvider, and the content URI must open to
        // non-empty data.
        assertEquals("com.obbelix.widget.stickynotes.fileprovider", uri.authority)
        assertTrue(main.contentResolver.openInputStream(uri)!!.readBytes().isNotEmpty())
    }
}
