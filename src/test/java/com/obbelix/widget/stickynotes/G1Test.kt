/*
 * Robolectric tests drive the note widget from placement to display through the shared Host
 * helper: they add a widget, walk its configuration activity and pickers, then read back the views
 * the host renders. The theme-pack tests register packages whose Resources answer name lookups
 * with the app's own identifiers. They send package broadcasts to ReceiverThemes and read the res
 * table for the holder and background index ranges. The store test binds its own billing binder
 * and starts a PurchaseVerifyServer, and the store reaches that server through the
 * store.verify.url property, which must be cleared at the end. All database checks go through
 * StickyNotesDbHelper.getInstance.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.IInAppBillingService
import com.obbelix.widget.store.ActivityStore3
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowToast
import purchaseverify.PurchaseVerifyServer

/** The oldest version: the classic note widget with its configuration screens, theme packs, the old store. */
@RunWith(RobolectricTestRunner::class)
class G1Test {
    private val app get() = Host.app
    /**
     * A getter, not a stored value, so each use asks getInstance again for the current Host.app
     * rather than keeping a database opened for another test's application.
     */
    private val db get() = StickyNotesDbHelper.getInstance(app).writableDatabase

    /** The note's row in the old database, as that version's main screen made it. */
    private fun noteRow(widgetId: Int, theme: String = app.packageName) = db.insert("prefs", null, ContentValues().apply {
        // Both theme columns get the same package, with bg_1 and holder_1 as the checked names;
        // the theme-pack test passes the pack's name here so that removing the pack has a row to
        // reset.
        put("widgetid", widgetId); put("themebg", theme); put("checkedbg", "bg_1"); put("themeholder", theme)
        put("checkedholder", "holder_1"); put("textlines", 1)
    })

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * listeners are set before the caller clicks anything.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Polls for work that finishes off the main thread: checks every 20 ms, runs queued
     * main-thread work between checks, and gives up after 10 seconds.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) { Thread.sleep(20); Host.idle() }
        // Checking once more after the loop makes a timeout fail as an assertion instead of
        // returning quietly.
        assertTrue(what())
    }

    @Test
    fun addOldWidgetChoosesColourThemeAndSizeThenShowsTheNote() {
        // Host.add places a widget and returns its id together with the controller of the
        // configuration activity the host starts for it.
        val (id, controller) = Host.add(MyWidgetProviderExisting::class.java)
        // Placed, not yet configured: no row and no stored values.
        assertEquals(listOf(app.getString(R.string.g1_note_deleted)), Host.texts(Host.view(id)))
        val config = controller.get()
        val et = config.findViewById<EditText>(R.id.etText)
        et.setText("Dentist 3pm")
        config.findViewById<View>(R.id.rbMagnet02).performClick()

        // The theme button starts ThemeChanger as a plain activity, not for a result, so its
        // intent is taken from the application's started list.
        config.findViewById<View>(R.id.btnTheme).performClick()
        val theme = open(ThemeChanger::class.java, shadowOf(app).nextStartedActivity)
        assertEquals(listOf("Built-in themes: six note colours, magnet and pin holders. More themes come with the full version.",
            "Rate the app", "Get the full version"), Host.texts(theme.findViewById(android.R.id.content)))
        // Get full version opens the market page of the full package and closes the theme screen.
        theme.findViewById<View>(R.id.btnGetFull).performClick()
        assertEquals("market://details?id=com.obbelix.widget.stickynotesfull", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(theme.isFinishing)

        // Each button starts a picker for a result. The picker class is read from the request's
        // component, the choice finishes it, and receiveResult hands its result code and intent to
        // the configuration activity.
        for ((button, choice) in listOf(R.id.btnBgColor to R.id.btnColor03, R.id.btnTextSize to R.id.btnSizeLarge)) {
            config.findViewById<View>(button).performClick()
            val request = shadowOf(config).nextStartedActivityForResult
            // The cast is unchecked; the class is known only at run time from the request intent.
            val picker = open(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent)
            picker.findViewById<View>(choice).performClick()
            assertTrue(picker.isFinishing)
            shadowOf(config).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }
        // The editor's background already shows the chosen colour before OK is pressed.
        assertEquals(0xFF29B6F6.toInt(), (et.background as GradientDrawable).color!!.defaultColor)
        // textSize is in pixels, so the 24sp large size is converted with the display metrics
        // before comparing.
        val large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, app.resources.displayMetrics)
        assertEquals(large, et.textSize, 0.01f)

        config.findViewById<View>(R.id.btnOk).performClick()
        Host.idle()
        // The configure result must be RESULT_OK and carry the widget id; the assertions check
        // both, and that the activity finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertEquals(id, shadowOf(config).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(config.isFinishing)

        // Rebuilds the widget from the host each time, so calling it after every later event shows
        // that colour, holder, text and size survive that event.
        fun shown(): View {
            val widget = Host.layout(Host.view(id))
            // No myDB row: the widget is built from what ConfigActivity committed, the chosen colour and the pin holder.
            assertEquals(listOf(0xFF81D4FA.toInt(), 0xFF1E88E5.toInt()),
                listOf(R.id.rlBg, R.id.rlHolder).map { (widget.findViewById<View>(it).background as GradientDrawable).color!!.defaultColor })
            // The host's list is served by MyRemoteViewsService's factory: the note at the chosen size.
            assertEquals(listOf("Dentist 3pm"), Host.texts(widget))
            // The first child of the list is the note's cell; its size must equal the large size
            // chosen in the picker.
            assertEquals(large, (widget.findViewById<AdapterView<*>>(R.id.lvLayout).getChildAt(0) as TextView).textSize, 0.01f)
            return widget
        }
        shown()
        // The user resizes it, then the system updates it (reboot, app update): it keeps the note.
        MyWidgetProviderExisting().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle().apply {
                // A 250 by 180 options bundle drives the provider's options-changed path for this
                // id.
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180) }))
        Host.idle()
        shown()
        // A plain update for the same id must rebuild the same note from the stored values.
        Host.update(MyWidgetProviderExisting::class.java, id)
        val widget = shown()

        // Host.tap returns the intent the touch area's pending intent would start; it must reopen
        // ConfigActivity for this widget id.
        val started = Host.tap(widget.findViewById(R.id.ivTouch))
        assertEquals(ConfigActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun themePackAddedGetsItsRangesAndRemovedFallsBackToBuiltInTheme() {
        // The pack's name lies under the app's theme namespace.
        val pack = "com.obbelix.widget.stickynotes.theme.autumn"
        // Installing the PackageInfo makes the package manager know the package, so the broadcast
        // resolution below can find its receiver.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pack; applicationInfo = ApplicationInfo().apply { packageName = pack }
        })
        // The pack's resources: the app's own under the pack's name (holders_count 3, bgs_count 6).
        ShadowPackageManager.resources[pack] = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            // Redirects name lookups to the app's package, so every resource the receiver asks the
            // pack for resolves to an existing id.
            override fun getIdentifier(name: String, type: String, p: String) = app.resources.getIdentifier(name, type, app.packageName)
        }
        val (id, _) = Host.add(MyWidgetProviderExisting::class.java)
        // The widget's row points both themes at the pack, so the removal below has something to
        // fall back from.
        noteRow(id, pack)
        val local = mutableListOf<Intent>()
        // Catches the local broadcasts the receiver sends after adding or removing a pack, in
        // order.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { local.add(i) }
        }, IntentFilter().apply { addAction("theme_added"); addAction("theme_removed") })
        // The system delivers package broadcasts to the manifest receivers whose filters match (action and package: data).
        fun packageBroadcast(action: String) {
            // The package: scheme with the pack's name is what the manifest filter matches;
            // EXTRA_UID is included as on real package broadcasts.
            val intent = Intent(action, Uri.fromParts("package", pack, null)).putExtra(Intent.EXTRA_UID, 10077)
            val receivers = app.packageManager.queryBroadcastReceivers(intent, 0).map { it.activityInfo.name }
            // Exactly one manifest receiver must match: ReceiverThemes.
            assertEquals(listOf(ReceiverThemes::class.java.name), receivers)
            // Each matched receiver is created by reflection and its onReceive is called directly
            // with the same intent.
            receivers.forEach { (Class.forName(it).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent) }
            Host.idle()
        }
        // Returns one "pack holderfrom holderto bgfrom bgto" string per res row, in query order.
        fun ranges() = db.rawQuery("SELECT themepack, holderfrom, holderto, bgfrom, bgto FROM res", null).use { c ->
            generateSequence { if (c.moveToNext()) (0..4).joinToString(" ") { c.getString(it) } else null }.toList()
        }

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED)
        // The app keeps holders 0..2 and backgrounds 0..5; the pack's 3 holders continue at 3..5
        // and its 6 backgrounds at 6..11.
        assertEquals(listOf("${app.packageName} 0 2 0 5", "$pack 3 5 6 11"), ranges())
        // Adding sends exactly one local broadcast, and it names the pack.
        assertEquals(pack, local.single().getStringExtra("pack"))

        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED)
        // Removal deletes only the pack's row; the app's own ranges stay.
        assertEquals(listOf("${app.packageName} 0 2 0 5"), ranges())
        // The second local broadcast carries the removed pack's ranges, so listeners can tell
        // which indexes went away.
        assertEquals(listOf(3, 5, 6, 11), listOf("holderfrom", "holderto", "bgfrom", "bgto").map { local[1].getIntExtra(it, -1) })
        // The widget that used the pack is moved back to the app's package and the first
        // background and holder.
        db.rawQuery("SELECT themebg, checkedbg, themeholder, checkedholder FROM prefs WHERE widgetid=?", arrayOf("$id")).use {
            it.moveToFirst()
            assertEquals(listOf(app.packageName, "bg_1", app.packageName, "holder_1"), (0..3).map { i -> it.getString(i) })
        }
        // The widget is rebuilt after removal, and its background group still holds one child.
        assertEquals(1, Host.view(id).findViewById<ViewGroup>(R.id.rlBg).childCount)
    }

    @Test
    fun storeListsItemsButAPurchaseWithoutBillingStaysUnpaidAndIsNotVerified() {
        // With the billing stand-in alone the store has no products to show.
        val bare = Robolectric.buildActivity(ActivityStore3::class.java, Intent(app, ActivityStore3::class.java)).setup()
        until { bare.get().findViewById<TextView>(R.id.tvError).text == app.getString(R.string.err_store_items_ret) }
        // The first store is torn down so that it does not run alongside the one opened below.
        bare.pause().stop().destroy()
        val server = PurchaseVerifyServer.start(0)
        // The store takes the verification address from this property; the finally block clears it
        // again.
        System.setProperty("store.verify.url", server.url())
        // Play's catalogue for the store's products (the test's own billing binder); buying and owning answer as the unpaid stand-in.
        val unpaid = IInAppBillingService.Stub.asInterface(null)
        val play = object : IInAppBillingService.Stub() {
            override fun isBillingSupported(v: Int, p: String, t: String) = 0
            // Answers every requested product id with details. For
            // com.obbelix.stickynotes.ext.fonts the title becomes "fonts (Sticky Notes)".
            override fun getSkuDetails(v: Int, p: String, t: String, q: Bundle) = Bundle().apply {
                putInt("RESPONSE_CODE", 0)
                putStringArrayList("DETAILS_LIST", ArrayList(q.getStringArrayList("ITEM_ID_LIST")!!.map {
                    JSONObject().put("productId", it).put("title", it.substringAfterLast('.') + " (Sticky Notes)")
                        .put("price", "1.99").put("description", "Extra").toString()
                }))
            }
            // Buying and listing owned purchases are forwarded to unpaid.
            override fun getBuyIntent(v: Int, p: String, s: String, t: String, d: String) = unpaid.getBuyIntent(v, p, s, t, d)
            override fun getPurchases(v: Int, p: String, t: String, c: String?) = unpaid.getPurchases(v, p, t, c)
        }
        // Any bindService to the vending BillingService component now receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.android.vending", "BillingService"), play)
        try {
            val store = open(ActivityStore3::class.java, Intent(app, ActivityStore3::class.java))
            val items = store.findViewById<RecyclerView>(R.id.rvItems)
            // Five products are listed once the details come back, which happens off the main
            // thread; hence the polling.
            until { items.adapter!!.itemCount == 5 }
            val first = items.findViewHolderForAdapterPosition(0)!!.itemView
            // The row shows "fonts ": the store cuts the title where the parenthesised part
            // begins, then shows the description and the price.
            assertEquals(listOf("fonts ", "Extra", "1.99"), Host.texts(first))

            first.performClick()
            Host.idle()
            // The buy attempt fails, and the toast shows the error text followed by the code 3.
            assertEquals(app.getString(R.string.err_occurred_code) + 3, ShadowToast.getTextOfLatestToast())

            // The purchase Play would return, handed in by the test: the verification server refuses it.
            shadowOf(store).callOnActivityResult(1001, Activity.RESULT_OK, Intent()
                .putExtra("INAPP_PURCHASE_DATA", """{"productId":"com.obbelix.stickynotes.ext.fonts","orderId":"GPA.1"}""")
                .putExtra("INAPP_DATA_SIGNATURE", "sig"))
            until { ShadowToast.getTextOfLatestToast() == "The purchase could not be verified" }
            // The server received a single form post, starting with the sku and order id taken
            // from the purchase JSON.
            assertTrue(server.forms.single().startsWith("sku=com.obbelix.stickynotes.ext.fonts&order_id=GPA.1"))
            // A refused purchase stores nothing under the product's purchase key, and the row
            // still shows its price.
            assertNull(app.getSharedPreferences("activity_pref", 0).getString(ActivityStore3.purchaseKeys[0], null))
            assertEquals("1.99", Host.texts(items.findViewHolderForAdapterPosition(0)!!.itemView)[2])
        } finally {
            // Runs even when an assertion fails, so no server or property is left behind for later
            // tests.
            server.stop()
            System.clearProperty("store.verify.url")
        }
    }

    @Test
    fun removingAThemePackMovesTheNextPackDownWithItsOwnCounts() {
        val (autumn, winter) = "com.obbelix.widget.stickynotes.theme.autumn" to "com.obbelix.widget.stickynotes.theme.winter"
        for (pack in listOf(autumn, winter)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pack; applicationInfo = ApplicationInfo().apply { packageName = pack }
            })
            // autumn has the app's 3 holders and 6 backgrounds, winter 1 of each.
            ShadowPackageManager.resources[pack] = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getIdentifier(name: String, type: String, p: String) = app.resources.getIdentifier(name, type, app.packageName)
                // winter reports 1 for every integer lookup, so its holder and background counts
                // are 1 each.
                override fun getInteger(id: Int) = if (pack == winter) 1 else app.resources.getInteger(id)
            }
        }
        // Calls ReceiverThemes directly, without resolving the manifest receivers.
        fun broadcast(action: String, pack: String) = ReceiverThemes().onReceive(app, Intent(action, Uri.fromParts("package", pack, null)).putExtra(Intent.EXTRA_UID, 10077))
        // After both adds, autumn holds holders 3..5 and backgrounds 6..11, and winter holds 6..6
        // and 12..12.
        broadcast(Intent.ACTION_PACKAGE_ADDED, autumn); broadcast(Intent.ACTION_PACKAGE_ADDED, winter)
        broadcast(Intent.ACTION_PACKAGE_REMOVED, autumn)
        val ranges = db.rawQuery("SELECT themepack, holderfrom, holderto, bgfrom, bgto FROM res", null).use { c ->
            generateSequence { if (c.moveToNext()) (0..4).joinToString(" ") { c.getString(it) } else null }.toList()
        }
        // With autumn gone, winter moves down to start where autumn started, keeping its own count
        // of 1: holders 3..3 and backgrounds 6..6.
        assertEquals(listOf("${app.packageName} 0 2 0 5", "$winter 3 3 6 6"), ranges)
    }
}
