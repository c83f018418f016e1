/*
 * Drives the real screens under Robolectric against a sync server that runs inside the test
 * process. The companion starts that server once and publishes its URL before any app code reads
 * it. Each test sets up account state in one of two ways: through the server's HTTP endpoints, as
 * another device would, or by writing a session straight into the shared preferences. It then
 * launches ActivityMain or ActivityOnboarding and waits on the main looper with until. launch
 * clears the repository and store singletons, so each start behaves like a new process.
 * runSyncWork runs the periodic worker through WorkManager's test driver.
 */
package com.obbelix.widget.stickynotes

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.testing.WorkManagerTestInitHelper.ExecutorsMode
import app.sync.NoteSyncRepository
import app.widget.helpers.BillingListener
import app.widget.helpers.SyncUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.messaging.RemoteMessage
import com.obbelix.widget.stickynotes.data.MyFirebaseMessagingService
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.data.models.BaseModule
import com.obbelix.widget.stickynotes.data.models.LocalChange
import io.realm.Realm
import io.realm.mongodb.App
import io.realm.mongodb.AppConfiguration
import io.realm.mongodb.Credentials
import io.realm.mongodb.sync.SyncConfiguration
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.bson.types.ObjectId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import syncserver.SyncServer

/**
 * The account screen and sync against the sync server stand-in. SyncApi reads sync.base.url once
 * per process, as the app does: instrumenting the server's package gives this class a sandbox of
 * its own, so the setting below is read whatever ran before.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["syncserver"])
class AccountSyncTest {
    companion object {
        /**
         * The property is set in the companion's initializer, which runs when the class is first
         * used, before any test builds an activity.
         */
        val server: SyncServer = SyncServer.start(0).also { System.setProperty("sync.base.url", it.baseUrl()) }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE)

    /** Runs the main looper until [done]: the server answers on OkHttp's threads, callbacks come back through it. */
    private fun until(done: () -> Boolean) {
        // Runs up to 150 rounds, each of 100 ms of looper time plus a 20 ms real sleep, which is
        // about 3 s of real waiting for OkHttp's threads. done is checked after each idle, so
        // until { true } just drains one round of posted main-thread work.
        repeat(150) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (done()) return; Thread.sleep(20) }
        fail("timed out")
    }

    /** A second device: one call to the server, the answer's text. */
    private fun post(path: String, json: String, session: String? = null): String {
        // A plain HttpURLConnection keeps these calls outside the app's own client and state.
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        session?.let { c.setRequestProperty("session-id", it) }
        c.outputStream.use { it.write(json.toByteArray()) }
        // From status 400 up the body is read from the error stream, so refusals come back as
        // text. Quotes around a JSON string answer are trimmed.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes().decodeToString().trim('"')
    }

    /** An account made by another device (password "secret1", question "Pet?" / "Rex"); its "session,accountId". */
    private fun account(login: String) = post("account/signup", """{"login":"$login","pass":"${SyncServer.encode("secret1")}",
        "transId":"GPA.1","secq":"Pet?","seca":"${SyncServer.encode("Rex")}"}""")

    /** Signed in on this device as the login of an earlier start. */
    private fun signedIn(login: String): List<String> = account(login).split(",").also {
        // Writes the login, then the session, then the account id under the app's keys. commit()
        // saves them synchronously, so the next launch reads them.
        prefs.edit().putString("jdsiuhre98erfj93jwjfijwe98", login).putString("lmadcboerkpeow6tr543049oseughfdf", it[0])
            .putString("lksd98j4358yivn9dfy03ikfp3wjf8fsd", it[1]).commit()
    }

    /** The app's start: launcher -> ActivityMain; then its menu's account row -> ActivityOnboarding. */
    private fun launch(): ActivityMain {
        // Both singletons are cleared so the activity builds new ones, as after a process start,
        // instead of reusing the previous test's.
        NoteSyncRepository.instance = null
        utils.StoreManager.instance = null
        // The launcher intent from the package manager makes the start match a tap on the home
        // icon.
        return Robolectric.buildActivity(ActivityMain::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get().also { until { true } }
    }

    private fun openAccount(main: ActivityMain = launch()): ActivityOnboarding {
        // Robolectric records the started activity instead of running it, so the intent is fetched
        // and the activity built by hand.
        main.findViewById<View>(R.id.exitLayoutMenuSettings).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(ActivityOnboarding::class.java, intent).setup().get().also { until { true } }
    }

    private fun type(panel: View, id: Int, text: String) = panel.findViewById<EditText>(id).setText(text)
    /**
     * performClick returns false when no click listener is attached, so the assert catches a wrong
     * id or a button with no listener.
     */
    private fun click(panel: View, id: Int) { assertTrue(panel.findViewById<View>(id).performClick()); until { true } }
    private fun status(panel: View) = panel.findViewById<TextView>(R.id.account_status_message).text.toString()

    private fun signIn(a: ActivityOnboarding, login: String, pass: String) {
        type(a.incSignIn, R.id.account_sign_in_email, login)
        type(a.incSignIn, R.id.account_sign_in_password, pass)
        click(a.incSignIn, R.id.account_sign_in_button_sign_in)
    }

    @Test
    fun signUpNeedsTheSubscriptionThenSignInRefusesAWrongPassword() {
        val a = openAccount()
        // With no stored session the screen opens on the sign-in panel.
        assertEquals(a.incSignIn, a.currentPanel)
        signIn(a, "", "")
        assertEquals(a.getString(R.string.toast_empty_fields), status(a.incSignIn))
        // The login has no at sign, and the screen rejects it as an invalid address.
        signIn(a, "new.example.com", "secret1")
        assertEquals(a.getString(R.string.toast_invalid_email), status(a.incSignIn))
        // unpaid: "create account" leads to the plans, not to the sign-up panel
        click(a.incSignIn, R.id.account_sign_in_back)
        assertEquals(a.incPlans, a.currentPanel)
        // the subscription bought: the store hands the purchase to the app's purchase listener
        val json = """{"orderId":"GPA.7","productId":"com.obbelix.sub.weenote.sync","purchaseToken":"tok","purchaseState":0,"acknowledged":true}"""
        // The listener is given an OK result and one acknowledged subscription purchase directly,
        // as after a buy, and this moves the screen on to account creation.
        BillingListener(a.billingManager!!, 0).onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(Purchase(json, "")))
        until { a.currentPanel == a.incCreate }
        type(a.incCreate, R.id.account_sign_in_email, "new@example.com")
        type(a.incCreate, R.id.account_secq_password, "secret1")
        // The confirmation differs on purpose; the mismatch error shows while the question fields
        // are still empty.
        type(a.incCreate, R.id.account_secq_password_confirm, "secret2")
        click(a.incCreate, R.id.account_sign_in_create_account)
        assertEquals(a.getString(R.string.toast_password_dont_match), status(a.incCreate))
        type(a.incCreate, R.id.account_secq_password_confirm, "secret1")
        type(a.incCreate, R.id.account_sign_in_status_notice1, "Pet?")
        type(a.incCreate, R.id.account_sign_in_status_notice2, "Rex")
        click(a.incCreate, R.id.account_sign_in_create_account)
        until { a.isFinishing }
        assertEquals(a.getString(R.string.signed_up_as, "new@example.com"), ShadowToast.getTextOfLatestToast())
        // The purchase's order id is sent with the sign-up and recorded on the server account.
        assertEquals("GPA.7", server.accounts["new@example.com"]!!.purchases[0].get("transId").asString)
        assertEquals("new@example.com", prefs.getString("jdsiuhre98erfj93jwjfijwe98", null))

        // signed out again: a wrong password is refused with the server's message, the right one signs in
        NoteSyncRepository.instance!!.logOut()
        val b = openAccount()
        signIn(b, "new@example.com", "secret9")
        until { status(b.incSignIn).isNotEmpty() }
        assertEquals("Wrong email or password", status(b.incSignIn))
        signIn(b, "new@example.com", "secret1")
        until { b.isFinishing }
        assertEquals("Signed in as new@example.com", ShadowToast.getTextOfLatestToast())
        // The stored account id must match the server's.
        assertEquals(server.accounts["new@example.com"]!!.id, prefs.getString("lksd98j4358yivn9dfy03ikfp3wjf8fsd", null))
    }

    @Test
    fun forgotPasswordBySecurityQuestionThenTemporaryPassword() {
        // The account exists only on the server, so this device has no session and starts at
        // sign-in.
        account("me@example.com")
        val a = openAccount()
        click(a.incSignIn, R.id.account_sign_in_forgot_password)
        type(a.incForgotPass, R.id.etPanelForgotPasswordEmailAddress, "me@example.com")
        click(a.incForgotPass, R.id.account_forgot_password_next)
        until { a.currentPanel == a.incSecq }
        assertEquals("Pet?", a.incSecq.findViewById<TextView>(R.id.reset_password_question).text.toString())
        type(a.incSecq, R.id.etPanelSecurityQuestionAnswer, "Tom")
        click(a.incSecq, R.id.account_forgot_password_next)
        until { status(a.incSecq).isNotEmpty() }
        assertEquals("Wrong answer", status(a.incSecq))
        type(a.incSecq, R.id.etPanelSecurityQuestionAnswer, "Rex")
        click(a.incSecq, R.id.account_forgot_password_next)
        until { a.currentPanel == a.incResetPass }
        // change password
        type(a.incResetPass, R.id.etPanelResetPasswordPassword, "better1")
        type(a.incResetPass, R.id.etPanelResetPasswordPasswordRepeat, "better1")
        click(a.incResetPass, R.id.account_forgot_password_change_password)
        until { a.currentPanel == a.incSignIn }
        // After the password change the sign-in panel returns with its password_error view shown,
        // and the server holds the new password in encoded form.
        assertEquals(View.VISIBLE, a.incSignIn.findViewById<View>(R.id.password_error).visibility)
        assertEquals(SyncServer.encode("better1"), server.accounts["me@example.com"]!!.pass)
        // the temporary password asked for on the way (mailed by the real server) signs in once
        click(a.incSignIn, R.id.account_sign_in_forgot_password)
        // The address typed before is still in the field. This second request is the one whose
        // temporary password server.tempPassword returns below.
        click(a.incForgotPass, R.id.account_forgot_password_next)
        until { a.currentPanel == a.incSecq }
        // A fresh account screen is opened because the first one is left on the question panel.
        val b = openAccount()
        signIn(b, "me@example.com", server.tempPassword("me@example.com"))
        until { b.isFinishing }
        assertEquals("me@example.com", prefs.getString("jdsiuhre98erfj93jwjfijwe98", null))
    }

    @Test
    fun accountDetailsAfterRelaunchTermsPrivacyLogOutAndDelete() {
        val (_, accountId) = signedIn("del@example.com")
        val a = openAccount()
        // (2, null) is the auth state the manager holds when it finds a stored session at start,
        // which is why the details panel opens.
        assertEquals(Pair(2, null), a.accountManager!!.getAuthStateLiveData().value)
        assertEquals(a.incDetails, a.currentPanel)
        // The details panel shows the account id upper-cased.
        assertEquals(accountId.uppercase(), a.incDetails.findViewById<TextView>(R.id.details_user_id_text).text.toString())
        click(a.findViewById(android.R.id.content), R.id.action_create_account)
        assertEquals(a.incTerms, a.currentPanel)
        // On the terms panel the privacy-policy action is hidden. Confirming the terms leads to
        // the privacy panel, and each back returns one panel.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.action_privacy_policy).visibility)
        click(a.incTerms, R.id.account_terms_confirm)
        assertEquals(a.incPrivacy, a.currentPanel)
        click(a.incPrivacy, R.id.account_status_back)
        click(a.incTerms, R.id.account_status_back)
        assertEquals(a.incDetails, a.currentPanel)
        // delete account: the wrong password is refused by the server
        click(a.incDetails, R.id.account_delete)
        type(a.incDelete, R.id.account_password, "secret9")
        click(a.incDelete, R.id.account_delete_account_button)
        // until waits for the server's answer to reach the status line.
        until { status(a.incDelete).isNotEmpty() }
        assertEquals("Wrong password", status(a.incDelete))
        type(a.incDelete, R.id.account_password, "secret1")
        click(a.incDelete, R.id.account_delete_account_button)
        until { a.isFinishing }
        // A deleted account is gone from the server, and its login is cleared from this device's
        // preferences.
        assertNull(server.accounts["del@example.com"])
        assertNull(prefs.getString("jdsiuhre98erfj93jwjfijwe98", null))

        // log out
        val (session, _) = signedIn("out@example.com")
        val b = openAccount()
        click(b.incDetails, R.id.account_enable_button)
        until { b.isFinishing }
        assertEquals(b.getString(R.string.you_have_been_signed_out), ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("lmadcboerkpeow6tr543049oseughfdf", null))
        // The screen does not wait for the logout call, so the test polls with a request on the
        // old session until the server reports that it expired.
        until { post("changes", "[]", session) == "Session expired. Please sign in again." }
    }

    @Test
    fun localNotesUploadedAfterSignIn() {
        // The note is written while signed out, before any session is stored.
        NoteSyncRepository.openLocalRealm()!!.executeTransaction { it.insert(WeeItem(text = "Before the account")) }
        val (_, accountId) = signedIn("up@example.com")
        val a = openAccount()
        val panel = a.incDetails.findViewById<View>(R.id.version_sync)
        assertEquals(View.VISIBLE, panel.visibility)
        // The details panel counts the one local item waiting to be uploaded.
        assertEquals(a.getString(R.string.onboarding_folder_count, 1),
            a.incDetails.findViewById<TextView>(R.id.onboarding_details_panel_count).text.toString())
        panel.performClick()
        until { server.accounts["up@example.com"]!!.notes.isNotEmpty() }
        assertEquals("Before the account", server.accounts["up@example.com"]!!.notes.values.first().get("text").asString)
        // After the upload exactly one note in the synced Realm carries the account id.
        until { SyncUtils.openRealm()!!.where(WeeItem::class.java).equalTo("userId", accountId).findAll().size == 1 }
    }

    /**
     * The periodic sync that the app's start enqueues, run by WorkManager (its test driver as the scheduler, the app's own
     * configuration: the worker on a background thread).
     */
    private fun runSyncWork() {
        // PRESERVE_EXECUTORS keeps the configuration's own executors, so the worker really runs
        // off the main thread while until idles the looper.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, (app as MyApplication).workManagerConfiguration, ExecutorsMode.PRESERVE_EXECUTORS)
        // Calling onCreate again makes the application enqueue its unique periodic sync, as at a
        // process start.
        app.onCreate()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.obbelix.weenote.work.sync").get().single()
        // With constraints and period delay marked met, the test driver runs the worker at once.
        // single() fails unless exactly one work is enqueued under that name.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
    }

    private fun shown(text: String) = SyncUtils.openRealm()!!.where(WeeItem::class.java).equalTo("text", text).findFirst() != null

    /** Another session of the account (another device) posts a note; its id. */
    private fun otherDeviceNote(login: String, accountId: String, text: String): String = ObjectId().toHexString().also {
        // Signing in again gives a second session, so the note reaches the server as from another
        // device and not from this one.
        val other = post("account/login", """{"login":"$login","pass":"${SyncServer.encode("secret1")}"}""").split(",")[0]
        post("note", """{"_id":"$it","text":"$text","accountId":"$accountId","millisCreated":1}""", other)
    }

    @Test
    fun signedInStartShowsTheServerNotesItHasNotSeen() {
        val (_, accountId) = signedIn("start@example.com")
        repeat(3) { otherDeviceNote("start@example.com", accountId, "Server note $it") }
        val main = launch()
        // Three rows means the start's sync fetched all three notes this device had not seen.
        until { main.getCurrentFragment()!!.recyclerView!!.childCount == 3 }
    }

    @Test
    fun aStartWithThe60AccountStillSignedInShowsItsNotes() {
        val atlas = App(AppConfiguration.Builder("YOUR_REALM_APP_ID").build())
        atlas.emailPassword.registerUser("old@example.com", "secret1")
        val user = atlas.login(Credentials.emailPassword("old@example.com", "secret1"))
        // A note owned by that user is written through a synced Realm, and the launch must find
        // and show it without any newer sign-in.
        Realm.getInstance(SyncConfiguration.Builder(user).modules(BaseModule()).build())
            .executeTransaction { it.insert(WeeItem(text = "From 6.0", userId = user.id)) }
        val main = launch()
        until { Sel.shown(main.getCurrentFragment()!!.recyclerView!!, "From 6.0") }
    }

    @Test
    fun notesTheServerAsksForAreUploadedAfterAnOfflineReorder() {
        val (_, accountId) = signedIn("lost@example.com")
        otherDeviceNote("lost@example.com", accountId, "A")
        otherDeviceNote("lost@example.com", accountId, "B")
        val main = launch()
        until { main.getCurrentFragment()!!.recyclerView!!.childCount == 2 }
        // the server has lost the notes (restored from an older backup); a reorder made offline waits in the journal
        server.accounts["lost@example.com"]!!.notes.clear()
        server.offline = true
        val first = main.getCurrentFragment()!!.notes!!.first().text
        // A long press on the other card starts the drag, and dropping it on the first card
        // reorders the two while the server refuses every call.
        assertTrue(Sel.card(main, if (first == "A") "B" else "A").performLongClick())
        Sel.drag(Sel.card(main, first), DragEvent.ACTION_DROP)
        // 503 is what the offline server answers; the failed sync leaves the reorder waiting in
        // the journal.
        until { main.getRealmManager().getSyncStateLiveData().value?.second == "Could not sync. Error code 503" }
        server.offline = false
        // The repository is cleared so the worker builds its own, as in a process started only for
        // the work.
        NoteSyncRepository.instance = null
        runSyncWork()
        // The worker's sync has to upload the notes again, although only a reorder was recorded.
        until { server.accounts["lost@example.com"]!!.notes.isNotEmpty() }
    }

    @Test
    fun serverNotesArriveRightAfterSignInThenByTheWorkerAndSyncAll() {
        val accountId = account("in@example.com").split(",")[1]
        otherDeviceNote("in@example.com", accountId, "Before sign-in")
        val main = launch()
        val a = openAccount(main)
        signIn(a, "in@example.com", "secret1")
        // Sign-in alone must fetch the first note, before any worker runs.
        until { a.isFinishing && shown("Before sign-in") }
        otherDeviceNote("in@example.com", accountId, "For the worker")
        runSyncWork()
        until { shown("For the worker") }
        otherDeviceNote("in@example.com", accountId, "For sync all")
        // Clicking account_logout_button on the details panel is the sync-all step of this test
        // and must bring in the third note.
        click(openAccount(main).incDetails, R.id.account_logout_button)
        until { shown("For sync all") }
    }

    @Test
    fun noteMadeOfflineSyncedByTheWorkerAndSecondDeviceNoteByPushMessage() {
        val (_, accountId) = signedIn("sync@example.com")
        val main = launch()
        until { prefs.contains("last_time_sync") } // the start's sync
        // offline: the new note waits in the LocalChange journal
        server.offline = true
        // Any action other than 0 leaves the editor closed, so with 1 the add button only creates
        // and saves the note.
        prefs.edit().putInt("key_new_item_action", 1).commit()
        main.findViewById<View>(R.id.addButtonNote).performClick()
        until { main.getRealmManager().getSyncStateLiveData().value?.second == "Could not sync. Error code 503" }
        val changes = NoteSyncRepository.openChangesRealm()!!
        // Exactly one LocalChange entry: the creation of that note.
        assertEquals(1, changes.where(LocalChange::class.java).findAll().size)
        server.offline = false
        // as in a process that WorkManager started, with no screen
        NoteSyncRepository.instance = null
        runSyncWork()
        // An empty journal is the sign that the upload finished; the server then holds the single
        // note.
        until { changes.where(LocalChange::class.java).findAll().isEmpty() }
        assertEquals(1, server.accounts["sync@example.com"]!!.notes.size)

        // a second session of the account adds a note; a push message tells this device
        val other = post("account/login", """{"login":"sync@example.com","pass":"${SyncServer.encode("secret1")}"}""").split(",")[0]
        val id = ObjectId().toHexString()
        post("note", """{"_id":"$id","text":"From the tablet","accountId":"$accountId","millisCreated":1}""", other)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // changesAvailable carries no note, so the service must fetch the changes itself, hence
        // the wait.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("changesAvailable", "1").build())
        until { SyncUtils.openRealm()!!.where(WeeItem::class.java).equalTo("text", "From the tablet").findFirst() != null }
        // a change carried in the message itself
        val change = """{"docId":"$id","changeType":1,"docType":0,"json":"{\"_id\":\"$id\",\"text\":\"Edited\"}"}"""
        // No until here: the assertion right after shows that a change carried whole is applied
        // within onMessageReceived.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("change", change).build())
        assertNotNull(SyncUtils.openRealm()!!.where(WeeItem::class.java).equalTo("text", "Edited").findFirst())
        // another note there, named by its change id
        val id2 = ObjectId().toHexString()
        post("note", """{"_id":"$id2","text":"And another","accountId":"$accountId","millisCreated":2}""", other)
        // A changeId names the note but carries no text, so the test waits for the fetch.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("changeId", id2).build())
        until { SyncUtils.openRealm()!!.where(WeeItem::class.java).equalTo("text", "And another").findFirst() != null }
    }
}
