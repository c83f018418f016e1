/*
 * Drives three screens under Robolectric and checks what each shows after the user's clicks. Each
 * screen is built from an explicit intent with setup(), which runs the lifecycle through resume so
 * its views exist. After every action that posts work, idle() drains the main looper so toasts,
 * visibility changes and fragment transactions have landed before the assertions read them. The
 * sync screen is checked for a refused sign-in and for a recreate that must not stack its account
 * view twice. The store is checked in the activity and in its dialog, and the info screen for its
 * sections and links.
 */
package com.obbelix.widget.stickynotes

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.realm.mongodb.App
import io.realm.mongodb.AppConfiguration
import io.realm.mongodb.Credentials
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The 5.x sync, store and info screens, each opened by an explicit intent as their callers open them. */
@RunWith(RobolectricTestRunner::class)
class G2ScreensTest {

    /**
     * A getter, so every read asks Robolectric for the application of the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * idleFor advances the looper's clock by two seconds and runs every task that falls due, so
     * delayed posts also run, not just those already queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun syncScreenWithoutAccountRefusesSignInAndOpensRegister() {
        val sync = Robolectric.buildActivity(ActivitySync2::class.java, Intent(app, ActivitySync2::class.java)).setup().get()
        sync.findViewById<EditText>(R.id.etSyncEmail).setText("nobody@mail.example")
        sync.findViewById<EditText>(R.id.etSyncPassword).setText("secret1")
        sync.findViewById<View>(R.id.btnSyncSignIn).performClick()
        idle()
        // With no registered account the login fails, and the screen must show the failure message
        // as a toast.
        assertEquals("invalid username/password", ShadowToast.getTextOfLatestToast())
        // The progress overlay must be fully GONE again after the failure, not left covering the
        // form.
        assertEquals(View.GONE, sync.findViewById<View>(R.id.rlProgress).visibility)
        sync.findViewById<View>(R.id.tvSyncRegister).performClick()
        idle()
        // last() is the most recently added fragment, so the register link must have pushed
        // FragmentRegister on top.
        assertTrue(sync.supportFragmentManager.fragments.last() is FragmentRegister)
        sync.findViewById<View>(R.id.ibClose).performClick()
        // isFinishing turns true as soon as finish() is called, so no idle is needed before this
        // check.
        assertTrue(sync.isFinishing)
    }

    @Test
    fun recreatedSyncScreenShowsItsAccountScreenOnceWithItsStatus() {
        // Registers and logs in a user on the same App before the activity is built, so the screen
        // starts with an account.
        App(AppConfiguration.Builder("your-realm-app-id").build()).run {
            emailPassword.registerUser("ann@mail.example", "secret1"); login(Credentials.emailPassword("ann@mail.example", "secret1")) }
        val intent = Intent(app, ActivitySync2::class.java).putExtra("frag", 1).putExtra("status", "Synced")
        // recreate() destroys the activity and rebuilds it from saved state. The child count of 1
        // then proves the restored fragment was not added a second time on top of the one the
        // intent asked for.
        val sync = Robolectric.buildActivity(ActivitySync2::class.java, intent).setup().recreate().get()
        assertEquals(1, sync.findViewById<ViewGroup>(R.id.fLayout).childCount)
        assertEquals("Synced", sync.findViewById<TextView>(R.id.tvSyncStatus).text.toString())
    }

    @Test
    fun storeWithoutPurchaseAnswersUnavailable() {
        val store = Robolectric.buildActivity(StoreActivity::class.java, Intent(app, StoreActivity::class.java)).setup().get()
        // Lets the billing setup callbacks run before the purchase button is tried.
        idle()
        val buy = store.findViewById<Button>(R.id.btnPurchase)
        buy.performClick()
        idle()
        assertFalse(buy.isEnabled)
        assertEquals("Billing error 3", ShadowToast.getTextOfLatestToast())
        // INVISIBLE rather than GONE, so the progress bar still keeps its place in the layout.
        assertEquals(View.INVISIBLE, store.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(store.isFinishing)
        // the store dialog answers the same: no billing, purchase stays off
        FragmentStore().show(store.fragmentManager, "store")
        idle()
        val dialog = (store.fragmentManager.findFragmentByTag("store") as FragmentStore).dialog!!
        dialog.findViewById<View>(R.id.btnPurchase).performClick()
        idle()
        assertFalse(dialog.findViewById<View>(R.id.btnPurchase).isEnabled)
        // The toast count covers the whole test: one toast from the activity and one from the
        // dialog.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Billing error 3", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun infoScreenTogglesSectionsAndCloses() {
        val info = Robolectric.buildActivity(ActivityInfo::class.java, Intent(app, ActivityInfo::class.java)).setup().get()
        val header = info.findViewById<LinearLayout>(R.id.llWidget)
        // The first click on the section header expands its text, and the second click collapses
        // it.
        header.performClick()
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.tvWidget).visibility)
        // The header's first child must be the arrow ImageView. createdFromResId tells which
        // drawable resource it was switched to.
        assertEquals(R.drawable.ic_arrow_down_s, shadowOf((header.getChildAt(0) as ImageView).drawable).createdFromResId)
        header.performClick()
        assertEquals(View.GONE, info.findViewById<View>(R.id.tvWidget).visibility)
        info.findViewById<View>(R.id.email).performClick()
        // nextStartedActivity pops the intent that the email row started, so it is read exactly
        // once here.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(info).nextStartedActivity.action)
        info.findViewById<View>(R.id.close).performClick()
        assertTrue(info.isFinishing)
    }
}
