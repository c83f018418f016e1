/*
 * Adds each kind of home-screen widget through the Host helper, which returns the widget id and a
 * handle whose get() gives the configuration activity. The test then picks an item in the picker's
 * grid. Each test checks the stored binding from widget id to item id, the result the picker
 * returns to the host, and what the rendered widget view shows. The data, sync and store
 * singletons are cleared before each test, and cleared again mid-test to simulate an update
 * arriving before any realm is open.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.data.WeeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import utils.StoreManager

/** The 6.0 widgets (WeeWidgetProvider*) added through the host and configured in ActivityWidgetPick. */
@RunWith(RobolectricTestRunner::class)
class G3WidgetTest {

    /**
     * Clears the three process-wide singletons so no realm or state from an earlier test is
     * reused.
     */
    @Before
    fun freshSingletons() {
        NoteSyncRepository.instance = null
        StoreManager.instance = null
        RealmManager::class.java.getDeclaredField("rmInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Copies all given items into the host's realm in a single transaction.
     */
    private fun add(vararg items: WeeItem) = Host.realm().executeTransaction { r -> items.forEach { r.copyToRealm(it) } }

    /** The picker's cells as the user sees them. */
    private fun cells(picker: Activity): List<View> {
        val rv = picker.findViewById<RecyclerView>(R.id.rvMain)
        // Only laid-out children are returned, so items scrolled off the grid are not found.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun pick(provider: Class<out AppWidgetProvider>, text: String): Pair<Int, Activity> {
        val (id, config) = Host.add(provider)
        // first() throws if no cell shows the text, which fails the test.
        cells(config.get()).first { Host.texts(it).contains(text) }.performClick()
        Host.idle()
        return id to config.get()
    }

    @Test
    fun addNoteWidgetPicksNoteShowsItAndTapOpensEditor() {
        add(WeeItem(text = "Buy milk", bgColor = "#FF8800"))
        val (id, picker) = pick(WeeWidgetProviderNote::class.java, "Buy milk")

        val note = Host.realm().where(WeeItem::class.java).equalTo("text", "Buy milk").findFirst()!!
        // The widget stores its item as the hex form of the item's ObjectId.
        assertEquals(note._id.toHexString(), Host.widgetItem(id))
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(id, shadowOf(picker).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        val widget = Host.view(id)
        assertTrue(Host.texts(widget).contains("Buy milk"))
        // 0xFFFF8800 is "#FF8800" with full alpha, which the tint list must report as its default
        // colour.
        assertEquals(0xFFFF8800.toInt(), widget.findViewById<View>(R.id.bgContainer).backgroundTintList!!.defaultColor)

        // Host.tap yields the intent the tapped view would send. Starting the editor from it must
        // open the bound note.
        val edit = Robolectric.buildActivity(ActivityEdit::class.java, Host.tap(widget.findViewById(android.R.id.background))).setup().get()
        Host.idle()
        assertEquals("Buy milk", edit.findViewById<EditText>(R.id.note_content).text.toString())
    }

    @Test
    fun folderWidgetsPickAmongFoldersOnly() {
        add(WeeItem(text = "Work", isFolder = true), WeeItem(text = "Loose note"))
        val (id, picker) = Host.add(WeeWidgetProviderFolder::class.java)
        val shown = cells(picker.get()).flatMap { Host.texts(it) }
        assertTrue(shown.contains("Work"))
        // Plain notes must never be offered to a folder widget.
        assertTrue(!shown.contains("Loose note"))
        cells(picker.get()).first { Host.texts(it).contains("Work") }.performClick()
        Host.idle()
        assertTrue(Host.texts(Host.view(id)).contains("Work"))
    }

    @Test
    fun emptyPickerCreatesAndBindsANewItemAndBackCancels() {
        val (id, picker) = Host.add(WeeWidgetProviderFolderContents::class.java)
        // With nothing to pick, the picker finishes at once, after creating a folder and binding
        // the widget to it.
        assertTrue(picker.get().isFinishing)
        val created = Host.realm().where(WeeItem::class.java).equalTo("isFolder", true).findFirst()!!
        assertEquals(created._id.toHexString(), Host.widgetItem(id))
        assertEquals("New folder", created.text)
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).resultCode)

        add(WeeItem(text = "A"))
        val (other, notePicker) = Host.add(WeeWidgetProviderNote::class.java)
        notePicker.get().findViewById<View>(R.id.ivBack).performClick()
        // Back cancels the configuration and stores no binding.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(notePicker.get()).resultCode)
        assertNull(Host.widgetItem(other))
    }

    @Test
    fun hostUpdateBeforeTheRealmIsOpenRedrawsOnceItOpensAndRemovalClearsTheEntry() {
        add(WeeItem(text = "Later"))
        val (id, _) = pick(WeeWidgetProviderNote::class.java, "Later")
        Host.realm().executeTransaction { it.where(WeeItem::class.java).findFirst()!!.text = "Changed" }
        // Drops the open realm, so the update below must open it again and then redraw with the
        // changed text.
        freshSingletons()
        Host.update(WeeWidgetProviderNote::class.java, id)
        assertTrue(Host.texts(Host.view(id)).contains("Changed"))

        // Delivers the deletion broadcast straight to the provider, which must remove the widget's
        // stored entry.
        WeeWidgetProviderNote().onReceive(Host.app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertNull(Host.widgetItem(id))
    }
}
