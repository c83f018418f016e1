/*
 * Drives the plans panel, the purchase flow and the ads through the real activities, with billing
 * absent and a local sync server. The companion starts that server on a free port and publishes
 * its URL before any test runs. Each test clears the NoteSyncRepository and StoreManager
 * singletons, so every launch builds a new store. main() waits until the store has settled a
 * purchase state. plans() follows the menu entry into the onboarding screen. A purchase is
 * injected by calling the app's BillingListener directly, and any acknowledgement result is
 * injected through the store's listener.
 */
package com.obbelix.widget.stickynotes

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.sync.NoteSyncRepository
import app.widget.helpers.BillingListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.obbelix.widget.stickynotes.data.WeeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import syncserver.SyncServer
import utils.StoreManager
import java.time.Duration

/**
 * Plans, purchases and ads. Billing is absent under Robolectric: the store answers unpaid until a test hands in a
 * purchase. SyncApi reads sync.base.url once per sandbox: instrumenting the server's and the purchase callback's
 * packages gives this class a sandbox of its own, so it reads the setting below whatever ran before.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["syncserver", "sync"])
class PlansTest {
    companion object {
        /**
         * Port 0 lets the system choose a free port. The property is set while the class is
         * initialised, so it is in place before any activity reaches the sync client.
         */
        val server: SyncServer = SyncServer.start(0).also { System.setProperty("sync.base.url", it.baseUrl()) }
    }

    @Before
    fun freshSingletons() {
        NoteSyncRepository.instance = null
        // Without this reset the store would keep the purchase state from an earlier test, for
        // example a paid state left by a purchase test.
        StoreManager.instance = null
    }

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Advances the main looper's clock by one second, so delayed tasks run as well as due ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * !! fails the test if no activity has created the store yet.
     */
    private fun store() = StoreManager.instance!!

    /** Billing answers from its own threads through the main looper, the server on its own threads. */
    private fun until(done: () -> Boolean) {
        // Polls up to 100 times with a 50 ms sleep, about five seconds in all. It idles the main
        // looper between polls so that callbacks posted from other threads run, and fails if done
        // never turns true.
        repeat(100) { if (done()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        fail("timed out")
    }

    private fun main(): ActivityMain {
        val main = Robolectric.buildActivity(ActivityMain::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        idle()
        // A null state means billing has not answered yet; every test reads the state only after
        // it is set.
        until { store().getPurchaseState().value != null }
        return main
    }

    /** The main menu's plans entry opens the onboarding screen on its plans panel. */
    private fun plans(main: ActivityMain): ActivityOnboarding {
        main.findViewById<View>(R.id.deleteLayoutMenuSettings).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // initView 1 is the extra that asks the onboarding screen for its plans panel.
        assertEquals(1, intent.getIntExtra("initView", 0))
        val plans = Robolectric.buildActivity(ActivityOnboarding::class.java, intent).setup().get()
        idle()
        assertSame(plans.incPlans, plans.currentPanel)
        return plans
    }

    /**
     * performClick returns true only when the view has a click listener, so the assertion also
     * proves the control is wired.
     */
    private fun click(p: ActivityOnboarding, id: Int) { assertTrue(p.incPlans.findViewById<View>(id).performClick()); idle() }
    private fun text(p: ActivityOnboarding, id: Int) = p.incPlans.findViewById<TextView>(id).text.toString()
    private fun alpha(p: ActivityOnboarding, id: Int) = p.incPlans.findViewById<View>(id).alpha

    /** A purchase as Play hands it to the app's purchases listener. */
    private fun purchase(product: String, acknowledged: Boolean) = Purchase(
        """{"orderId":"GPA.3371-0001","packageName":"${app.packageName}","productId":"$product","purchaseTime":1765843200000,
           "purchaseState":0,"purchaseToken":"token-0001","acknowledged":$acknowledged}""", "signature")

    private fun ok() = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    @Test
    fun plansPanelShowsTheSubscriptionAndTheFullVersion() {
        val p = plans(main())
        // Billing answered unavailable: unpaid, and no product details, so no prices.
        assertEquals(0, store().getPurchaseState().value)
        click(p, R.id.btn_plan_personal)
        assertEquals("Purchase monthly", text(p, R.id.plans_button_continue))
        assertEquals("", text(p, R.id.plans_month_price))
        // Plan features are shown dimmed rather than hidden: alpha 1 marks a feature as included
        // and 0.1 as left out.
        assertEquals(1f, alpha(p, R.id.plan_feature_5))
        click(p, R.id.btn_plan_pro)
        assertEquals(app.getString(R.string.app_password_title), text(p, R.id.plans_button_continue))
        assertEquals(0.1f, alpha(p, R.id.plan_feature_4))
        click(p, R.id.btn_plan_free)
        assertEquals("Sign in", text(p, R.id.plans_button_continue))
        // The free plan continues by closing the screen.
        click(p, R.id.plans_button_continue)
        assertTrue(p.isFinishing)
    }

    @Test
    fun purchaseWithBillingUnavailableShowsTheError() {
        val p = plans(main())
        click(p, R.id.btn_plan_personal)
        click(p, R.id.plans_button_continue)
        assertEquals("Product details were not initiated", text(p, R.id.legal_forgot_password_text))
        // After the failure the progress indicator is hidden again, no store screen is started and
        // the state stays unpaid.
        assertEquals(View.GONE, p.incPlans.findViewById<View>(R.id.info_progress).visibility)
        assertNull(shadowOf(p).nextStartedActivity)
        assertEquals(0, store().getPurchaseState().value)
    }

    @Test
    fun purchaseHandedInIsAcknowledgedSentAndMakesTheAppPaid() {
        val main = main()
        val p = plans(main)
        // Hands in a subscription that is not yet acknowledged, as Play reports a new purchase.
        BillingListener(store(), 0).onPurchasesUpdated(ok(), mutableListOf(purchase("com.obbelix.sub.weenote.sync", false)))
        // Play is absent, so the code's acknowledgement is refused and the app stays unpaid.
        until { text(p, R.id.legal_forgot_password_text) == "Could not acknowledge purchase" }
        assertEquals(0, store().getPurchaseState().value)
        // Play's answer to the acknowledgement.
        store().acknowledgeListener.onAcknowledgePurchaseResponse(ok())
        idle()
        // State 2 is reached only after the acknowledgement succeeds, not when the purchase
        // arrives.
        assertEquals(2, store().getPurchaseState().value)
        // Paid with the subscription: sync is allowed, the account creation panel opens.
        assertSame(p.incCreate, p.currentPanel)
        click(p, R.id.btn_plan_personal)
        assertEquals(app.getString(R.string.syncing), text(p, R.id.plans_button_continue))
        // The order went to the sync server.
        val order = """{"transId":"GPA.3371-0001","plf":"android","type":"sub"}"""
        // The server records orders on its own threads, so the list is read while holding the
        // server's monitor and polled until the expected order appears.
        until { synchronized(server) { server.purchases.any { it.toString() == order } } }
        // No ads any more.
        assertEquals(View.GONE, main.findViewById<View>(R.id.adContainer).visibility)
        assertFalse(main.shouldShowAds())
    }

    @Test
    fun adsWhileUnpaidFallBackAndGoWhenPaid() {
        // The note is stored before launch so the widget configuration below has something to
        // pick.
        Host.realm().executeTransaction { it.copyToRealm(WeeItem(text = "Buy milk")) }
        val main = main()
        // Main screen: the banner container shows, the stand-in serves no ad, the house ad (close button) stays.
        assertTrue(main.shouldShowAds())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adContainer).visibility)
        val banner = main.findViewById<AdView>(R.id.adView)
        assertNotNull(banner.adListener)
        // With no ad served, the banner stays transparent rather than gone, so its space is kept.
        assertEquals(0f, banner.alpha)
        main.findViewById<View>(R.id.adClose).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.obbelix.app.spidermate", shadowOf(main).nextStartedActivity.dataString)
        // Widget configuration: the house ad icon shows beside the empty banner.
        val (id, config) = Host.addAndPick(WidgetProviderNote::class.java, "Buy milk")
        assertEquals(View.VISIBLE, config.findViewById<View>(R.id.main_layout_bottom).visibility)
        assertEquals(1f, config.findViewById<View>(R.id.ad_icon).alpha)
        assertEquals(0f, config.findViewById<AdView>(R.id.adView).alpha)
        // Editor opened from the widget: its banner loads, gets no ad and stays hidden.
        val edit = Robolectric.buildActivity(ActivityEdit::class.java, Host.tap(Host.view(id).findViewById(android.R.id.background))).setup().get()
        idle()
        val editBanner = edit.findViewById<AdView>(R.id.notes_edit_ad_banner)
        assertNotNull(editBanner.adListener)
        assertEquals(0f, editBanner.alpha)

        // The full version, already acknowledged (as a restore hands it in): no banner anywhere.
        BillingListener(store(), 0).onPurchasesUpdated(ok(), mutableListOf(purchase("com.obbelix.stickynotes.ext.full", true)))
        idle()
        // An already acknowledged full-version purchase makes the app paid at once, with state 1
        // and no acknowledgement step.
        assertEquals(1, store().getPurchaseState().value)
        assertEquals(View.GONE, main.findViewById<View>(R.id.adContainer).visibility)
        assertEquals(View.GONE, Host.add(WidgetProviderNote::class.java).second.get().findViewById<View>(R.id.main_layout_bottom).visibility)
        val paidEdit = Robolectric.buildActivity(ActivityEdit::class.java, Host.tap(Host.view(id).findViewById(android.R.id.background))).setup().get()
        idle()
        // Once paid, the editor never attaches a listener to its banner, so it does not try to
        // load an ad.
        assertNull(paidEdit.findViewById<AdView>(R.id.notes_edit_ad_banner).adListener)
    }
}
