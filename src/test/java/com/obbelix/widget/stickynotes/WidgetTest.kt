/*
 * Drives the app's home-screen widgets end to end under Robolectric. Host plays the launcher. It
 * builds each provider's AppWidgetProviderInfo from the manifest meta-data and the widget XML,
 * then registers and binds it in the shadow AppWidgetManager. It sends the update straight to a
 * new provider instance and starts the configure activity, where addAndPick clicks the chosen
 * item. The tests seed the realm, add widgets, read their texts and colours, and tap them to
 * capture the started intents. They then act in the app to check that the widgets are redrawn, and
 * every Host step drains the main looper before it returns.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.data.WeeItem
import android.content.ClipDescription
import android.view.DragEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.robolectric.shadows.DragEventBuilder
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import utils.StoreManager
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.xmlpull.v1.XmlPullParser

/** The home screen: installs the manifest's widget providers the way the system reads them, binds and shows widgets. */
object Host {
    /**
     * A getter, so each call sees the application Robolectric made for the running test, not one
     * left from an earlier test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val wm get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Shared by all add() calls: the first binds id 40, the next 41; freshSingletons does not
     * reset it.
     */
    private var nextId = 40

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What the system's widget service reads from the receiver's android.appwidget.provider meta-data. */
    fun info(provider: Class<out AppWidgetProvider>): AppWidgetProviderInfo {
        val cn = ComponentName(app, provider)
        // The receiver must declare this meta-data; its value is the id of the provider XML that
        // is parsed below.
        val xmlRes = app.packageManager.getReceiverInfo(cn, PackageManager.GET_META_DATA).metaData.getInt("android.appwidget.provider")
        val info = AppWidgetProviderInfo().apply { this.provider = cn }
        val p = app.resources.getXml(xmlRes)
        // Only the root element's attributes are read, and then the break ends the loop; a missing
        // initialLayout or description leaves 0.
        while (p.next() != XmlPullParser.END_DOCUMENT) if (p.eventType == XmlPullParser.START_TAG) {
            val ns = "http://schemas.android.com/apk/res/android"
            info.initialLayout = p.getAttributeResourceValue(ns, "initialLayout", 0)
            info.descriptionRes = p.getAttributeResourceValue(ns, "description", 0)
            p.getAttributeValue(ns, "configure")?.let { info.configure = ComponentName(app.packageName, it) }
            break
        }
        return info
    }

    /** Adds a widget: binds a new id to the provider, sends it APPWIDGET_UPDATE, starts the configure activity. */
    fun add(provider: Class<out AppWidgetProvider>): Pair<Int, ActivityController<out Activity>> {
        val info = info(provider)
        wm.addInstalledProvider(info)
        // The launcher keeps each widget's view in its AppWidgetHostView; RemoteViews with collections apply only there.
        wm.setAlwaysRecreateViewsDuringUpdate(true)
        val id = nextId++
        wm.bindAppWidgetId(id, info.provider)
        // Sent before configuring, so Host.view(id) already has a view before anything is picked.
        update(provider, id)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.configure.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        idle()
        return id to controller
    }

    fun update(provider: Class<out AppWidgetProvider>, id: Int) {
        // A new provider per broadcast, as for a manifest receiver; onReceive passes
        // APPWIDGET_UPDATE with this one id on to onUpdate.
        provider.getDeclaredConstructor().newInstance().onReceive(app,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idle()
    }

    /**
     * The view the shadow manager built last; each update recreates it, so fetch it again after
     * anything that may update the widget.
     */
    fun view(id: Int): View = wm.getViewFor(id)

    /** Shown texts, collection cells included (as the host's adapter views would show them). */
    fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        // A hidden view ends the walk for its whole subtree.
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView) out.add(view.text.toString())
        // Each adapter position's cell is built with getView instead of reading children, so cells
        // count whether or not the view was laid out: an adapter of count 2 adds both cells' texts
        // in order.
        if (view is AdapterView<*> && view.adapter != null) for (i in 0 until view.adapter.count) texts(view.adapter.getView(i, null, view), out)
        else if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    fun find(view: View, text: String): View? {
        // Depth-first in child order; the first exact match wins, and null means there is none in
        // the tree.
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    fun realm() = NoteSyncRepository.openLocalRealm()!!

    /** Adds a widget and picks [text] in its configure activity, as the user does. */
    fun addAndPick(provider: Class<out AppWidgetProvider>, text: String): Pair<Int, Activity> {
        val (id, config) = add(provider)
        var cell: View = find(config.get().findViewById(R.id.recycler_view), text)!!
        // Climbs to the nearest ancestor with a click listener, the row a user taps. The text must
        // be in recycler_view, and some ancestor must have a listener, or the climb leaves the
        // view tree and the cast fails.
        while (!cell.hasOnClickListeners()) cell = cell.parent as View
        cell.performClick()
        idle()
        return id to config.get()
    }

    /**
     * The stored choice for a widget, keyed by its id as a string; the tests compare it with the
     * item's hex _id, and null means no entry.
     */
    fun widgetItem(id: Int) = app.getSharedPreferences("sp_widget_data_1", 0).getString("$id", null)

    /** Taps [view] on the home screen; returns the intent the PendingIntent started. */
    fun tap(view: View): Intent {
        view.performClick()
        idle()
        // nextStartedActivity removes what it returns; it gives null when the tap started nothing.
        return shadowOf(app).nextStartedActivity
    }

    fun launchMain(): ActivityController<ActivityMain> {
        val c = Robolectric.buildActivity(ActivityMain::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle()
        return c
    }

    /** Lays the widget out at a home-screen cell size so its collection views make their cells. */
    fun layout(view: View): View {
        // An exact 800 by 800 pixels: measure and layout make the grid and list views create child
        // cells, which childCount then counts.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, 800)
        return view
    }
}

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    @Before
    fun freshSingletons() {
        // Singletons outlive a test; nulling them keeps one test's repository or store out of the
        // next.
        NoteSyncRepository.instance = null
        StoreManager.instance = null
    }

    private fun folder(name: String, vararg notes: String, sub: String? = null): WeeItem {
        lateinit var f: WeeItem
        Host.realm().executeTransaction { r ->
            f = r.copyToRealm(WeeItem(text = name, isFolder = true, bgColor = "#3366FF"))
            // Each note points at the folder and is also added to its contents, so the two are
            // linked both ways.
            notes.forEach { f.contents.add(r.copyToRealm(WeeItem(text = it, container = f))) }
            // A sub-folder counts as an item: one note plus Sub makes 2 items.
            sub?.let { f.contents.add(r.copyToRealm(WeeItem(text = it, isFolder = true, container = f))) }
        }
        return f
    }

    @Test
    fun addNoteWidgetPicksNoteShowsItAndTapOpensEditor() {
        lateinit var note: WeeItem
        Host.realm().executeTransaction { note = it.copyToRealm(WeeItem(text = "Buy milk", bgColor = "#FF8800", textColor = "#0000FF")) }
        val (id, activity) = Host.addAndPick(WidgetProviderNote::class.java, "Buy milk")

        assertEquals(note._id.toHexString(), Host.widgetItem(id))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // RESULT_OK with the widget id echoed back is what a launcher needs in order to keep the
        // widget.
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        val widget = Host.view(id)
        assertTrue(Host.texts(widget).contains("Buy milk"))
        // #FF8800 is read with full alpha, so the tint is 0xFFFF8800.
        assertEquals(0xFFFF8800.toInt(), widget.findViewById<View>(R.id.bgContainer).backgroundTintList!!.defaultColor)
        val lv = widget.findViewById<AdapterView<*>>(R.id.lvText)
        assertEquals(0xFF0000FF.toInt(), (lv.adapter.getView(0, null, lv).findViewById<TextView>(R.id.tvText)).currentTextColor)

        // Robolectric only records started activities, so ActivityEdit is then built by hand from
        // the captured intent.
        val started = Host.tap(widget.findViewById(android.R.id.background))
        assertEquals(ActivityEdit::class.java.name, started.component!!.className)
        val edit = Robolectric.buildActivity(ActivityEdit::class.java, started).setup().get()
        Host.idle()
        assertEquals("Buy milk", edit.findViewById<EditText>(R.id.note_content).text.toString())
    }

    @Test
    fun addFolderWidgetShowsFolderAndTapOpensItInMain() {
        val f = folder("Work", "Inside")
        val (id, _) = Host.addAndPick(WidgetProviderFolder::class.java, "Work")
        assertEquals(f._id.toHexString(), Host.widgetItem(id))
        val widget = Host.view(id)
        // Exactly these texts, in this order: one note gives 1 item.
        assertEquals(listOf("Work", "1 item"), Host.texts(widget))
        assertEquals(0xFF3366FF.toInt(), widget.findViewById<View>(R.id.front).backgroundTintList!!.defaultColor)

        // Main runs first so that the widget's intent reaches it through newIntent, as it would
        // for an open activity.
        val main = Host.launchMain()
        val started = Host.tap(widget.findViewById(android.R.id.background))
        assertEquals(ActivityMain::class.java.name, started.component!!.className)
        main.newIntent(started)
        // Advances the main looper by 600 ms so that delayed work posted for the intent has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("Work", main.get().getCurrentFragment()!!.weeItem!!.text)
        assertTrue(Host.texts(main.get().getCurrentFragment()!!.recyclerView!!).contains("Inside"))
    }

    @Test
    fun addFolderContentsWidgetShowsCellsThatOpenNoteOrFolder() {
        folder("Work", "Inside", sub = "Sub")
        val (id, _) = Host.addAndPick(WidgetProviderFolderContents::class.java, "Work")
        val widget = Host.layout(Host.view(id))
        val shown = Host.texts(widget)
        // The name and the count are joined by two spaces on each side of the bar.
        assertTrue(shown.containsAll(listOf("Work  |  2 items", "Inside", "Sub")))

        val grid = widget.findViewById<AdapterView<*>>(R.id.gridView)
        fun open(text: String): Intent {
            val pos = (0 until grid.childCount).first { Host.texts(grid.getChildAt(it)).contains(text) }
            // A touch on the cell: its bgContainer's own click, or (a cell whose root is bgContainer) the grid's item click.
            val bg = grid.getChildAt(pos).findViewById<View>(R.id.bgContainer)
            if (bg.hasOnClickListeners()) bg.performClick() else grid.performItemClick(grid.getChildAt(pos), pos, grid.getItemIdAtPosition(pos))
            Host.idle()
            // Cells start ActivityWidgetHelper, not the target. The helper, built with that
            // intent, must finish itself and start the target, which open returns.
            val helperIntent = shadowOf(Host.app).nextStartedActivity
            assertEquals(ActivityWidgetHelper::class.java.name, helperIntent.component!!.className)
            val helper = Robolectric.buildActivity(ActivityWidgetHelper::class.java, helperIntent).setup().get()
            Host.idle()
            assertTrue(helper.isFinishing)
            return shadowOf(helper).nextStartedActivity
        }
        val note = open("Inside")
        assertEquals(ActivityEdit::class.java.name, note.component!!.className)
        assertEquals(Host.realm().where(WeeItem::class.java).equalTo("text", "Inside").findFirst()!!._id.toHexString(), note.getStringExtra("extra_item_id"))
        val sub = open("Sub")
        assertEquals(ActivityMain::class.java.name, sub.component!!.className)
        assertEquals(Host.realm().where(WeeItem::class.java).equalTo("text", "Sub").findFirst()!!._id.toHexString(), sub.getStringExtra("extra_item_id"))
    }

    @Test
    fun editingTheNoteFromItsWidgetRefreshesTheWidget() {
        Host.realm().executeTransaction { it.copyToRealm(WeeItem(text = "Buy milk")) }
        val (id, _) = Host.addAndPick(WidgetProviderNote::class.java, "Buy milk")
        val edit = Robolectric.buildActivity(ActivityEdit::class.java, Host.tap(Host.view(id).findViewById(android.R.id.background))).setup()
        Host.idle()
        edit.get().findViewById<EditText>(R.id.note_content).setText("Buy oat milk")
        edit.get().findViewById<View>(R.id.editAction1).performClick()
        // The editor is paused and stopped, as when the user leaves it.
        edit.pause().stop()
        Host.idle()
        // Fetched again after the edit: updates recreate the widget view, so a view taken earlier
        // would still show the old text.
        assertTrue(Host.texts(Host.view(id)).contains("Buy oat milk"))
    }

    @Test
    fun movingAndTrashingInTheAppRefreshWidgetsAndRemovingAWidgetClearsItsEntry() {
        folder("Work")
        Host.realm().executeTransaction { it.copyToRealm(WeeItem(text = "A")); it.copyToRealm(WeeItem(text = "B")) }
        val (folderId, _) = Host.addAndPick(WidgetProviderFolder::class.java, "Work")
        val (noteId, _) = Host.addAndPick(WidgetProviderNote::class.java, "B")
        val main = Host.launchMain().get()
        fun card(text: String): View {
            val list = main.getCurrentFragment()!!.recyclerView!!
            return (0 until list.childCount).map { list.getChildAt(it) }.first { Host.texts(it).contains(text) }
        }
        // Every drag event carries one ClipDescription whose label and MIME type are weenote.
        fun drag(v: View, action: Int) = v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
            .setClipDescription(ClipDescription("weenote", arrayOf("weenote"))).build())
        // Move: drag A onto the folder's drop icon.
        assertTrue(card("A").performLongClick())
        // The long click must be consumed. DRAG_STARTED then goes to cvMenuMain and the drop to
        // Work's drop_icon, so the folder widget counts 1 item.
        drag(main.cvMenuMain, DragEvent.ACTION_DRAG_STARTED)
        Host.idle()
        drag(card("Work").findViewById(R.id.drop_icon), DragEvent.ACTION_DROP)
        Host.idle()
        assertEquals(listOf("Work", "1 item"), Host.texts(Host.view(folderId)))

        // Trash: drag B onto the trash target that slides in for the drag.
        assertTrue(card("B").performLongClick())
        drag(main.window.decorView, DragEvent.ACTION_DRAG_STARTED)
        Host.idle()
        drag(main.findViewById(R.id.okIcon), DragEvent.ACTION_DROP)
        // DRAG_ENDED is dispatched from the window root after the drop, as the system ends a drag
        // for the whole window.
        drag(main.window.decorView, DragEvent.ACTION_DRAG_ENDED)
        Host.idle()
        assertEquals(listOf("Item deleted"), Host.texts(Host.view(noteId)))

        // The user removes the note widget from the home screen.
        WidgetProviderNote().onReceive(Host.app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, noteId))
        // APPWIDGET_DELETED with the single-id extra reaches onDeleted; only that widget's entry
        // goes, and the folder widget's entry stays.
        assertNull(Host.widgetItem(noteId))
        assertNotNull(Host.widgetItem(folderId))
    }
}
