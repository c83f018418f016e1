/*
 * Manages the app's Realm database: it opens either an on-device local realm or a synced realm for
 * the logged-in user, and publishes the open instance and an auth status code through LiveData.
 * Item queries and writes run against whichever realm is current. Construction creates the App and
 * chooses sync or local. Login, logout and account deletion swap the realm through
 * notifyRealmLoaded, which closes the previous instance before posting the new one. Nearly every
 * query starts from getItemsForUser, which filters by the current user's id. Copy, export and
 * legacy import build unmanaged WeeItem trees and write them recursively.
 */
package com.obbelix.widget.stickynotes.data

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.utils.LEGACY_COLOR_PALETTE
import com.obbelix.widget.stickynotes.utils.LEGACY_FOLDER_BG_COLOR_MAP
import com.obbelix.widget.stickynotes.utils.LEGACY_NOTE_BG_COLOR_MAP
import com.obbelix.widget.stickynotes.utils.LEGACY_TEXT_ALIGN_MAP
import com.obbelix.widget.stickynotes.utils.cancelPendingNotificationIfNeeded
import com.obbelix.widget.stickynotes.utils.getHEXString
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import com.obbelix.widget.stickynotes.utils.getSubscriptionStatus
import com.obbelix.widget.stickynotes.utils.moveToTrash
import com.obbelix.widget.stickynotes.utils.terminateContentsIfNeeded
import com.obbelix.widget.stickynotes.utils.toBoolean
import com.obbelix.widget.stickynotes.utils.scheduleNotification
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_BG
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_DATE_CRE_NEW_FIRST
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_DATE_CRE_OLD_FIRST
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_DATE_MOD_NEW_FIRST
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_DATE_MOD_OLD_FIRST
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_HOLDER
import com.obbelix.widget.stickynotes.utils.setPassword
import io.realm.Case
import io.realm.OrderedCollectionChangeSet
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.realm.exceptions.RealmFileException
import io.realm.mongodb.App
import io.realm.mongodb.AppConfiguration
import io.realm.mongodb.Credentials
import io.realm.mongodb.ErrorCode
import io.realm.mongodb.User
import io.realm.mongodb.sync.Subscription
import io.realm.mongodb.sync.SyncConfiguration
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.bson.Document
import org.bson.types.ObjectId

class RealmManager {
    /**
     * Holds the realm that every query and write in this class uses. It is replaced only through
     * notifyRealmLoaded, which posts the new instance rather than setting it directly.
     */
    val realm: MutableLiveData<Realm> by lazy {
        MutableLiveData<Realm>()
    }
    val app: MutableLiveData<App> by lazy {
        MutableLiveData<App>()
    }
    /**
     * The first element is a numeric status code and the second is an optional message. Code 3
     * always carries an error text. The other codes set in this class (0, 1, 2, 4, 5, 6, 7, 8)
     * carry null.
     */
    val authStatus: MutableLiveData<Pair<Int, String?>> by lazy { MutableLiveData<Pair<Int, String?>>() }

    companion object {
        /**
         * One instance, created on the first call to get() and reused by every later call.
         * Creating it opens a realm as a side effect of init.
         */
        private var rmInstance: RealmManager? = null
        fun get(): RealmManager {
            val instance = rmInstance ?: RealmManager()
            rmInstance = instance
            return instance
        }
    }

    /**
     * If a user session from an earlier run still exists, the synced realm is reopened without
     * initial subscriptions. Otherwise the local realm is opened. If the local realm cannot be
     * opened, no realm is published and realm.value stays null.
     */
    init {
        initApp()
        val user = getUser()
        if (user != null) {
            println("user not null")
            loadSyncRealm(user, false)
        } else {
            println("user null")
            val rlm = getLocalRealmInstance()
            rlm?.let {
                notifyRealmLoaded(rlm)
            }
        }
    }

    private fun initApp() {
        app.value =
            App(
                AppConfiguration.Builder("your-realm-app-id").build()
            )
    }

    fun getUserEmail(): String? {
        return getUser()?.profile?.email
    }

    fun getSyncStatus(context: Context): String {
        // Returns the ready text only while the last auth code is 2, which is set each time a
        // synced realm opens successfully.
        if (authStatus.value?.first == 2) return context.getString(R.string.ready)
        val subscriptionStatus = context.getSubscriptionStatus()
        return if (subscriptionStatus == "oejmfg78d9fjmfldf789sdfufd98vdf" || true) {
            context.getString(R.string.data_stored_locally)
        } else {
            context.getString(R.string.temporary_unavailable)
        }
    }

    private fun currentApp(): App? {
        return app.value
    }

    fun getUser(): User? {
        return currentApp()?.currentUser()
    }

    fun currentRealm(): Realm? {
        return realm.value
    }

    /** The open realm, or null while none is loaded yet (the widget picker and providers read it so). */
    val realmInstance: Realm?
        get() = currentRealm()

    fun getRealmNullable(): Realm? = currentRealm()

    private fun getUserId(): String? {
        return getUser()?.id
    }

    /**
     * The email is lowercased with Locale.ROOT, so the same address typed in different cases maps
     * to one account, whatever the device locale is. On success the status becomes 1. On failure
     * it becomes 3, with network IO failures reduced to a fixed "Network error" text.
     */
    fun registerUser(email: String, pass: String) {
        currentApp()?.emailPassword?.registerUserAsync(
            email.lowercase(Locale.ROOT), pass
        ) {
            if (it.isSuccess) {
                println("Successfully registered user.")
                println("wait for confirmation")
                authStatus.value = Pair(1, null)
            } else {
                println("Failed to register user: ${it.error.errorMessage}")
                println("error code: ${it.error.errorCode}")
                if (it.error.errorCode == ErrorCode.NETWORK_IO_EXCEPTION) {
                    authStatus.value = Pair(3, "Network error")
                } else {
                    authStatus.value = Pair(3, it.error.errorMessage)
                }
            }
        }
    }

    /**
     * Status 4 is set before the async login starts. Because this uses setValue, the method must
     * be called on the main thread. On success the synced realm opens with the initial
     * subscriptions. On failure the status becomes 3 and the local realm replaces whatever realm
     * is current.
     */
    fun login(email: String, pass: String) {
        println("logging in...")
        authStatus.value = Pair(4, null)
        currentApp()?.loginAsync(
            Credentials.emailPassword(
                email.lowercase(Locale.ROOT),
                pass
            )
        ) {
            if (it.isSuccess) {
                it.get()?.let { usr ->
                    println("logged in success ${usr.id}")
                    loadSyncRealm(usr, true)
                }
            } else {
                println("Failed to log in: ${it.error.errorMessage}")
                if (it.error.errorCode == ErrorCode.NETWORK_IO_EXCEPTION) {
                    authStatus.value = Pair(3, "Network error")
                } else {
                    authStatus.value = Pair(3, it.error.errorMessage)
                }
                val rlm = getLocalRealmInstance()
                rlm?.let {
                    notifyRealmLoaded(rlm)
                }
            }
        }
    }

    /**
     * Set to true whenever the local realm takes over after a logout or an account removal. It is
     * cleared again by maintainRealmIfNeeded.
     */
    var justLoggedOut = false
    /**
     * The live query on this user's WeeUser record in the synced realm. Its change listener turns
     * a server-side deletion of that record into a logout. It is shared by loadSyncRealm,
     * listenToUserChanges and deleteAccount.
     */
    var weeUserResult: RealmResults<WeeUser>? = null
    /**
     * Every status update here uses postValue, so this method may be called off the main thread.
     * Without a current user it only posts 0. Otherwise it posts 6, then 0 and switches to the
     * local realm if logout succeeds, or posts 3 with the error if it fails.
     */
    fun logout() {
        val usr = getUser()
        if (usr == null) {
            println("not logged in")
            authStatus.postValue(Pair(0, null))
            return
        }

        println("logging out...")
        authStatus.postValue(Pair(6, null))
        usr.logOutAsync {
            if (it.isSuccess) {
                println("logged out success. open local realm.")
                authStatus.postValue(Pair(0, null))
                justLoggedOut = true
                val rlm = getLocalRealmInstance()
                rlm?.let {
                    notifyRealmLoaded(rlm)
                }
            } else {
                println("could not logout. ${it.error.errorMessage}")
                authStatus.postValue(
                    Pair(
                        3,
                        "Could not logout: ${it.error.errorMessage}"
                    )
                )
            }
        }
    }

    /**
     * The result goes to the callback, not to authStatus. It is (true, null) on success and
     * (false, message) on failure, with network IO errors reported as "Network error".
     */
    fun resetPassword(email: String, callback: (Boolean, String?) -> Unit) {
        currentApp()?.emailPassword?.sendResetPasswordEmailAsync(email.lowercase(Locale.ROOT)) {
            if (it.isSuccess) {
                println("Successfully sent reset email.")
                callback(true, null)
            } else {
                println("Failed to send reset email: ${it.error}")
                if (it.error.errorCode == ErrorCode.NETWORK_IO_EXCEPTION) {
                    callback(false, "Network error")
                } else {
                    callback(false, it.error.errorMessage)
                }
            }
        }
    }

    /**
     * Returns silently when no user is logged in or no functions client can be made. In that case
     * the callback is never called.
     */
    fun deleteAccount(callback: (Boolean, String?) -> Unit) {
        val usr = getUser() ?: return
        val fn = app.value?.getFunctions(usr) ?: return
        // The WeeUser listener is detached first, so a deletion of that record during the call
        // does not also run the listener's own logout path. Both failure branches attach it again
        // through listenToUserChanges.
        weeUserResult?.removeAllChangeListeners()
        fn.callFunctionAsync<Document>(
            "deleteUserFunc",
            listOf(null),
            Document::class.java
        ) { result ->
            if (result.isSuccess) {
                println("result delete acc: ${result.get()}")
                val doc: Document = result.get()
                // A missing statusCode reads as -1, which falls to the failure branch just like
                // any code other than 204.
                val statusCode: Int? = doc.get("statusCode", -1)
                if (statusCode == 204) { // deleted successfully
                    // The local realm is opened right away without waiting for the logout to
                    // finish. Status 7 is posted only when the logout callback runs.
                    usr.logOutAsync {
                        authStatus.postValue(Pair(7, null))
                    }
                    val rlm = getLocalRealmInstance()
                    rlm?.let {
                        justLoggedOut = true
                        notifyRealmLoaded(rlm)
                    }
                    callback(true, null)
                } else {
                    authStatus.postValue(Pair(2, null))
                    listenToUserChanges(usr, currentRealm())
                    callback(false, "${doc.toString()}")
                }
            } else {
                authStatus.postValue(Pair(2, null))
                println("result error : ${result.error}")
                listenToUserChanges(usr, currentRealm())
                callback(false, result.error.errorMessage)
            }
        }
    }

    /**
     * The caller passes withInitialSubscription as true only from a fresh login. In that case a
     * sync error handler and two named subscriptions are added. Both subscriptions limit WeeItem
     * and WeeUser to rows whose userId equals this user's id. The realm opens asynchronously, and
     * its callbacks report through authStatus.
     */
    private fun loadSyncRealm(usr: User, withInitialSubscription: Boolean) {
        val builder = SyncConfiguration
            .Builder(usr)

        if (withInitialSubscription) {
            builder.errorHandler { session, error ->
                println("error loading initial subscription ${error.errorMessage}")
                // The sync error handler may run off the main thread, so its status update and
                // realm switch are posted to the main looper. The session is stopped at once.
                Handler(Looper.getMainLooper()).post {
                    authStatus.value =
                        Pair(3, "Server Error: ${error.errorMessage}")
                    // open local realm only if not already open
                    if (currentRealm() == null) {
                        val rlm = getLocalRealmInstance()
                        rlm?.let {
                            notifyRealmLoaded(rlm)
                        }
                    }
                }
                session.stop()
            }
                .initialSubscriptions { rlm, subscriptions ->
                    subscriptions.addOrUpdate(
                        Subscription.create(
                            "weenotesub",
                            rlm
                                .where(WeeItem::class.java)
                                .equalTo(
                                    "userId",
                                    usr.id
                                )
                        )
                    )
                    subscriptions.addOrUpdate(
                        Subscription.create(
                            "weeusersub",
                            rlm
                                .where(WeeUser::class.java)
                                .equalTo(
                                    "userId",
                                    usr.id
                                )
                        )
                    )
                }
        }

        Realm.getInstanceAsync(builder.build(), object : Realm.Callback() {
            override fun onSuccess(syncRealm: Realm) {
                println("Successfully opened sync realm")
                authStatus.value = Pair(2, null)
                // The previous WeeUser query belonged to the old realm, so it is detached and
                // cleared. listenToUserChanges then builds a new one against syncRealm.
                weeUserResult?.removeAllChangeListeners()
                weeUserResult = null
                listenToUserChanges(usr, syncRealm)

                // currentRealm() still returns the realm being replaced here, because
                // notifyRealmLoaded runs only after this check. Status 5 therefore means the
                // previous realm, for example the guest local realm, still holds data when the
                // user logs in.
                if (withInitialSubscription && currentRealm()?.isEmpty() == false) {
                    authStatus.value = Pair(5, null)
                }

                notifyRealmLoaded(syncRealm)
            }

            override fun onError(exception: Throwable) {
                println("Failed to open online realm: ${exception.message}")
                authStatus.value =
                    Pair(3, exception.message)
                // open local realm only if not already open
                if (currentRealm() == null) {
                    val rlm = getLocalRealmInstance()
                    rlm?.let {
                        notifyRealmLoaded(rlm)
                    }
                }
            }
        })
    }

    /**
     * Attaches to the existing weeUserResult, or creates one when it is null. On the first
     * delivery, a missing WeeUser row is created for the user, and the write is rolled back if it
     * throws. On any later update that contains deletions, the listener detaches itself, logs out,
     * and falls back to the local realm.
     */
    private fun listenToUserChanges(usr: User, syncRealm: Realm?) {
        syncRealm ?: return
        if (weeUserResult == null) weeUserResult =
            syncRealm.where(WeeUser::class.java)
                .equalTo("userId", usr.id).findAllAsync()
        weeUserResult?.addChangeListener { weeusers, changes ->
            if (changes.state == OrderedCollectionChangeSet.State.INITIAL) {
                println("coll count ${weeusers.size}")
                if (weeusers.isEmpty()) {
                    println("creating weeuser...")
                    syncRealm.beginTransaction()
                    try {
                        syncRealm.insert(
                            WeeUser(
                                userId = usr.id
                            )
                        )
                        syncRealm.commitTransaction()
                        println("weeuser created")
                    } catch (e: Exception) {
                        syncRealm.cancelTransaction()
                        e.printStackTrace()
                    }
                }
            } else if (changes.state == OrderedCollectionChangeSet.State.UPDATE) {
                println("weuser object changed")
                if (changes.deletions.isNotEmpty()) {
                    println("deletion detected. logout")
                    weeUserResult?.removeAllChangeListeners()
                    getUser()?.logOutAsync {
                        authStatus.postValue(Pair(7, null))
                    }
                    val rlm = getLocalRealmInstance()
                    rlm?.let {
                        justLoggedOut = true
                        notifyRealmLoaded(rlm)
                    }
                }
            }
        }
    }

    /**
     * Returns early, closing the local realm each time, when it is empty, when no realm is
     * current, or when no user id exists. Otherwise status 8 is set while copying, and 2 after
     * copying. The local data is stamped with the user's id and the local file is then deleted.
     */
    fun migrateLocalDataToSyncedRealm() {
        val localRealm = getLocalRealmInstance() ?: return
        if (localRealm.isEmpty) return localRealm.close()
        val rlm = currentRealm() ?: return localRealm.close()
        val userId = getUserId() ?: return localRealm.close()

        authStatus.value = Pair(8, null)
        copyRealmDataThen(localRealm, rlm, userId) {
            // the local realm must be closed before its file is deleted
            authStatus.value = Pair(2, null)
            closeRealm(localRealm)
            Realm.deleteRealm(localRealm.configuration)
        }
    }

    /**
     * Copies every root item (container null) from the source, whatever its userId, into the
     * target realm. Each copy carries the given userId, and subfolders are copied recursively. All
     * writes happen in one transaction on `to`. The callback receives the number of root items
     * only: two root folders holding three notes each report 2. An empty source reports 0 and
     * opens no transaction.
     */
    fun copyRealmDataThen(
        from: Realm,
        to: Realm,
        userId: String?,
        callback: (Int) -> Unit
    ) {
        println("copy from realm to realm")
        if (from.isEmpty) {
            println("from realm is empty")
            callback(0)
            return
        }
        println("from realm is not empty")
        to.beginTransaction()
        val rootItems = from.where(WeeItem::class.java).isNull("container").findAll()
        rootItems.forEach {
            copyContents(it, generateUnmanagedCopy(it, userId, false), to, false)
        }
        to.commitTransaction()
        callback(rootItems.size)
    }

    /**
     * Opens the on-device realm named "local-realm". If its schema changed, the file is deleted
     * instead of migrated, so its data is lost. Only RealmFileException is turned into null; any
     * other exception propagates.
     */
    private fun getLocalRealmInstance(): Realm? {
        val config = RealmConfiguration.Builder()
            .name("local-realm")
            .deleteRealmIfMigrationNeeded()
            .build()
        return try {
            Realm.getInstance(config)
        } catch (e: RealmFileException) {
            println("could not get local realm instance : ${e.message}")
            null
        }
    }

    /**
     * Writes the current realm's tree into a fresh realm named "exported-realm" with userId null
     * on every item. The export realm is then closed and the callback receives its file path. The
     * callback gets null when the file cannot be opened or no realm is current. An empty source
     * still produces a path.
     */
    fun exportRealm(callback: (String?) -> Unit) {
        val config = RealmConfiguration.Builder()
            .name("exported-realm")
            .build()
        // A file left by an earlier export is removed, or its items would be exported again.
        Realm.deleteRealm(config)

        val exported = try {
            Realm.getInstance(config)
        } catch (e: RealmFileException) {
            println("could not get exported realm : ${e.message}")
            null
        }

        exported?.let {
            // The path is read before the realm is closed in the callback below.
            val exportPath = exported.configuration?.path
            val rlm = currentRealm()
            rlm?.let {
                copyRealmDataThen(
                    rlm,
                    exported,
                    null
                ) {
                    closeRealm(exported)
                    callback(exportPath)
                }
            } ?: run {
                closeRealm(exported)
                callback(null)
            }
        } ?: callback(null)
    }

    /**
     * Any exception from removing listeners is swallowed, so close() still runs.
     */
    private fun closeRealm(rlm: Realm?) {
        if (rlm == null) return
        try {
            rlm.removeAllChangeListeners()
        } catch (ignore: Exception) {

        }
        rlm.close()
    }

    /**
     * Opens the realm file with the given name inside dir, using the default schema. It returns
     * null only when the file cannot be opened. The caller owns the returned instance and must
     * close it.
     */
    fun getRealmFromDirectory(
        dir: File,
        fileName: String
    ): Realm? {
        val config = RealmConfiguration.Builder()
            .name(fileName)
            .directory(dir)
            .build()

        return try {
            Realm.getInstance(config)
        } catch (e: RealmFileException) {
            println("could not open imported realm : ${e.message}")
            null
        }
    }

    /**
     * The new value reaches realm.value only when the main thread handles the post. Until then,
     * currentRealm() still returns the instance that was just closed.
     */
    private fun notifyRealmLoaded(rlm: Realm) {
        // close old realm instance before assigning new one
        closeRealm(currentRealm())
        realm.postValue(rlm)
    }

    /**
     * Mutates the query in place. Callers run findAllAsync on the same query afterwards, and a
     * null query makes every branch a no-op. The two modification-date orders list folders before
     * notes (isFolder descending puts true first). Any unknown sort value falls back to
     * millisOrder descending, the order that the copy, restore and move methods write.
     */
    private fun sortQueryBy(sortBy: Int, query: RealmQuery<WeeItem>?) {
        when (sortBy) {
            VALUE_SORT_DATE_CRE_NEW_FIRST ->
                query?.sort("dateCreated", Sort.DESCENDING)
            VALUE_SORT_DATE_CRE_OLD_FIRST ->
                query?.sort("dateCreated", Sort.ASCENDING)
            VALUE_SORT_DATE_MOD_NEW_FIRST ->
                query?.sort("isFolder", Sort.DESCENDING, "dateModified", Sort.DESCENDING)
            VALUE_SORT_DATE_MOD_OLD_FIRST ->
                query?.sort("isFolder", Sort.DESCENDING, "dateModified", Sort.ASCENDING)
            VALUE_SORT_BG ->
                query
                    ?.sort("bgTheme", Sort.ASCENDING, "bgColor", Sort.DESCENDING)
                    ?.sort("isFolder", Sort.DESCENDING)
                    ?.sort("hasUserBG", Sort.ASCENDING)
            VALUE_SORT_HOLDER ->
                query?.sort("isFolder", Sort.DESCENDING, "holder", Sort.ASCENDING)
            else ->
                query?.sort("millisOrder", Sort.DESCENDING)
        }
    }

    /**
     * Purges items marked for termination, and trashed items whose dateDeleted is more than one
     * calendar month before now. An item trashed 40 days ago is removed, while one trashed 20 days
     * ago is kept. The transaction is committed only if something was deleted; otherwise it is
     * cancelled.
     */
    fun maintainRealmIfNeeded() {
        justLoggedOut = false
        val rlm = currentRealm() ?: return
        rlm.beginTransaction()

        val terminatedItems = getItemsForUser()?.equalTo("termination", true)?.findAll()

        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -1)
        val expiredItems = getItemsForUser()?.equalTo("termination", false)
            ?.isNotNull("dateDeleted")?.lessThan("dateDeleted", cal.time)?.findAll()

        var isModified = false
        if (terminatedItems?.isNotEmpty() == true) {
            terminatedItems.deleteAllFromRealm()
            isModified = true
        }
        if (expiredItems?.isNotEmpty() == true) {
            expiredItems.deleteAllFromRealm()
            isModified = true
        }

        if (isModified) {
            rlm.commitTransaction()
        } else {
            rlm.cancelTransaction()
        }
    }

    fun getAllItems(): RealmResults<WeeItem>? {
        return getItemsForUser()?.findAllAsync()
    }

    fun getTrashItems(): RealmResults<WeeItem>? {
        // Trash holds every item with a dateDeleted that is not marked for termination, newest
        // deletion first.
        return getItemsForUser()?.isNotNull("dateDeleted")
            ?.equalTo("termination", false)
            ?.sort("dateDeleted", Sort.DESCENDING)?.findAllAsync()
    }

    fun getReminderItems(): RealmResults<WeeItem>? {
        // Lists notes with a reminder date that are not trashed, not locked themselves and not
        // inside a locked folder, latest reminder first.
        return getItemsForUser()?.equalTo("hasLockedParent", false)?.equalTo("isFolder", false)
            ?.isNull("password")?.isNull("dateDeleted")
            ?.isNotNull("dateReminder")
            ?.sort("dateReminder", Sort.DESCENDING)?.findAllAsync()
    }

    fun getSearchItems(query: String): RealmResults<WeeItem>? {
        // A query of " milk " searches for "milk".
        val trimSearchQuery = query.trim()
        if (trimSearchQuery.isEmpty()) return getItemsForUser()?.equalTo("angle", 1000)
            ?.findAllAsync() // meant to return an empty result
        // Matches text case-insensitively and skips locked notes and locked folders' contents.
        // Trashed items are not excluded, which is why restoreTrashedSearchItem exists.
        return getItemsForUser()?.isNull("password")?.equalTo("hasLockedParent", false)
            ?.contains("text", trimSearchQuery, Case.INSENSITIVE)
            ?.sort("dateCreated", Sort.DESCENDING)?.findAllAsync()
    }

    fun getRootFolders(): RealmResults<WeeItem>? {
        return getItemsForUser()?.isNull("dateDeleted")
            ?.equalTo("isFolder", true)
            ?.isNull("container")
            ?.sort("dateCreated", Sort.DESCENDING)?.findAllAsync()
    }

    fun getItemsForWidgetPick(isFolders: Boolean): RealmResults<WeeItem>? {
        return getItemsForUser()?.isNull("dateDeleted")?.isNull("password")
            ?.equalTo("isFolder", isFolders)
            ?.equalTo("hasLockedParent", false)
            ?.sort("dateCreated", Sort.DESCENDING)?.findAllAsync()
    }

    /**
     * Returns non-trashed items at the root in the requested order. getItemsFrom does the same for
     * the direct children of one folder, matched by the folder's _id.
     */
    fun getRootItems(sortBy: Int): RealmResults<WeeItem>? {
        val query =
            getItemsForUser()?.isNull("container")?.isNull("dateDeleted")
        sortQueryBy(sortBy, query)
        return query?.findAllAsync()
    }

    fun getItemsFrom(folderId: ObjectId, sortBy: Int): RealmResults<WeeItem>? {
        val query =
            getItemsForUser()?.equalTo("container._id", folderId)?.isNull("dateDeleted")
        sortQueryBy(sortBy, query)
        return query?.findAllAsync()
    }

    /**
     * ObjectId(id) throws IllegalArgumentException when the string is not a valid ObjectId hex
     * string.
     */
    fun getItem(id: String?): WeeItem? {
        id ?: return null
        return getItemsForUser()?.equalTo("_id", ObjectId(id))
            ?.findFirst()
    }

    /**
     * With no logged-in user, getUserId() is null, so the filter becomes userId == null and
     * matches guest data only. Returns null when no realm is loaded, which every caller passes on
     * as a null result.
     */
    private fun getItemsForUser(): RealmQuery<WeeItem>? {
        val rlm = currentRealm()
        return rlm?.where(WeeItem::class.java)?.equalTo("userId", getUserId())
    }

    /**
     * Picks the most recently modified unlocked, non-trashed note or folder, according to
     * isFolder.
     */
    fun getLastModifiedItem(isFolder: Boolean): WeeItem? {
        return getItemsForUser()?.equalTo("isFolder", isFolder)
            ?.equalTo("hasLockedParent", false)
            ?.isNull("dateDeleted")?.isNull("password")
            ?.sort("dateModified", Sort.DESCENDING)?.findFirst()
    }

    fun moveToTrash(context: Context, item: WeeItem?) {
        item ?: return
        // The moveToTrash extension changes the item, so it needs an open write transaction on the
        // realm that manages the item.
        currentRealm()?.beginTransaction()
        item.moveToTrash(context)
        currentRealm()?.commitTransaction()
    }

    fun moveToTrash(context: Context, items: Set<WeeItem>) {
        if (items.isEmpty()) return
        currentRealm()?.beginTransaction()
        items.forEach { item ->
            item.moveToTrash(context)
        }
        currentRealm()?.commitTransaction()
    }

    /**
     * Items are only flagged here. maintainRealmIfNeeded is what deletes the rows with termination
     * set.
     */
    fun deletePermanently(items: Set<WeeItem>) {
        if (items.isEmpty()) return
        currentRealm()?.beginTransaction()
        items.forEach { item ->
            item.terminateContentsIfNeeded()
            item.termination = true// will be deleted on next update
        }
        currentRealm()?.commitTransaction()
    }

    /**
     * Each restored item gets a fresh millisOrder, 1000 ms apart in the set's iteration order.
     * Restoring three items at time T gives T, T+1000 and T+2000, so the last one iterated sorts
     * first in the default descending order. Containers are left unchanged.
     */
    fun restoreFromTrash(items: Set<WeeItem>) {
        if (items.isEmpty()) return
        val time = System.currentTimeMillis()
        var countMillisOffset: Long = 0
        currentRealm()?.beginTransaction()
        items.forEach { item ->
            item.dateDeleted = null
            item.millisOrder = time + countMillisOffset
            countMillisOffset += 1000
        }
        currentRealm()?.commitTransaction()
    }

    /**
     * Besides clearing the deletion date, the item is detached from its folder so it shows at the
     * root even if that folder is still in the trash.
     */
    fun restoreTrashedSearchItem(item: WeeItem) {
        currentRealm()?.beginTransaction()
        if (item.dateDeleted != null)
            item.dateDeleted = null
        if (item.container != null) {
            item.container?.contents?.remove(item)
            item.container = null
        }
        currentRealm()?.commitTransaction()
    }

    /**
     * Builds an unmanaged WeeItem from the source's fields, stamped with the given userId. Child
     * contents are not copied here. millisOrder is 100 less than the source, so a copy of an item
     * at 10000 gets 9900 and sorts right after it when ordered by millisOrder descending. The
     * container link points at the source's container until copyContents changes it.
     */
    private fun generateUnmanagedCopy(
        exp: WeeItem,
        userId: String?,
        afterCopyAction: Boolean
    ): WeeItem {
        val copy = WeeItem(
            millisOrder = exp.millisOrder - 100,
            dateCreated = exp.dateCreated,
            dateModified = exp.dateModified,
            password = exp.password,
            hasLockedParent = exp.hasLockedParent,
            container = exp.container,
            text = exp.text,
            drawData = exp.drawData,
            bgImageData = exp.bgImageData,
            hasUserBG = exp.hasUserBG,
            bgColor = exp.bgColor,
            bgTheme = exp.bgTheme,
            holder = exp.holder,
            angle = exp.angle,
            textSize = exp.textSize,
            textColor = exp.textColor,
            textAlign = exp.textAlign,
            penSize = exp.penSize,
            penColor = exp.penColor,
            lastUsedTool = exp.lastUsedTool,
            font = exp.font,
            fontStyle = exp.fontStyle,
            alpha = exp.alpha,
            userId = userId,
            isFolder = exp.isFolder,
            termination = exp.termination
        )
        // When the copy comes from a user's duplicate action (afterCopyAction true), the deletion
        // and reminder dates are dropped, so the duplicate is neither trashed nor given a
        // reminder.
        if (!afterCopyAction) {
            // copy also the deletion date
            copy.dateDeleted = exp.dateDeleted
            // copy also the reminder date
            copy.dateReminder = exp.dateReminder
        }
        return copy
    }

    /**
     * Walks the source tree depth first. The parent copy is written first, then each child copy
     * keeps its original millisOrder, links to the new parent in both directions, and recurses.
     * With a null realm the unmanaged tree is still built but nothing is written.
     */
    private fun copyContents(
        from: WeeItem,
        to: WeeItem,
        rlm: Realm?,
        afterCopyAction: Boolean
    ) {
        rlm?.insertOrUpdate(to)
        from.contents.forEach { child ->
            val copiedChild = generateUnmanagedCopy(child, to.userId, afterCopyAction)
            copiedChild.millisOrder = child.millisOrder
            copiedChild.container = to
            to.contents.add(copiedChild)
            copyContents(from = child, to = copiedChild, rlm, afterCopyAction)
        }
    }

    /**
     * Legacy items with folderId -1 that are not deleted become roots. Those with folderId -2 or a
     * deletion time go to the trash as roots. Every other item is attached under its folder by
     * addLegacyChildrenRecursively, all inside one transaction.
     */
    fun importLegacyItems(
        items: List<LegacyItem>,
        activity: Activity?
    ) {
        if (items.isEmpty()) return
        val rlm = currentRealm() ?: return
        // root items
        val initRealmCollection =
            generateItemsFrom(items.filter { it.folderId == -1L && it.dateDeleted == 0L }, activity)
        // trashed items
        val initTrashedRealmCollection =
            generateItemsFrom(items.filter { it.folderId == -2L || it.dateDeleted > 0 }, activity)

        rlm.beginTransaction()
        val managedItems = rlm.copyToRealm(initRealmCollection)
        val managedTrashedItems = rlm.copyToRealm(initTrashedRealmCollection)

        addLegacyChildrenRecursively(managedItems, items, activity)
        addLegacyChildrenRecursively(managedTrashedItems, items, activity)

        rlm.commitTransaction()
    }

    /**
     * A legacy child belongs to the folder whose creation time in milliseconds equals the child's
     * folderId. Children with a deletion date are generated but not attached, because they already
     * arrive as trashed roots. Recursion continues through the managed contents list, so
     * grandchildren link to managed folders.
     */
    private fun addLegacyChildrenRecursively(
        managed: List<WeeItem>,
        initLegacyCollection: List<LegacyItem>,
        activity: Activity?
    ) {
        managed.forEach {
            if (it.isFolder) {
                val initLegacyChildren =
                    initLegacyCollection.filter { child -> child.folderId == it.dateCreated.time }
                if (initLegacyChildren.isNotEmpty()) {
                    val childItems = generateItemsFrom(initLegacyChildren, activity)
                    childItems
                        .forEach { child ->
                            if (child.dateDeleted == null) {
                                child.container = it
                                // A child is locked when its folder is locked or the folder has a
                                // non-empty password. Here an empty password string does not count
                                // as a lock.
                                child.hasLockedParent =
                                    it.hasLockedParent || !(it.password == null || it.password == "")
                            }
                        }
                    it.contents.addAll(
                        childItems.filter { weeChild ->
                            weeChild.dateDeleted == null
                        }
                    )
                    addLegacyChildrenRecursively(it.contents, initLegacyCollection, activity)
                }
            }
        }
    }

    /**
     * Maps legacy fields to WeeItem values. Palette and alignment indexes become hex colors and
     * align codes, with defaults used for indexes out of range. Opacity is rescaled from 0–255 to
     * 0–100, so 128 becomes 50. Background themes below 6 are reset to 0.
     */
    private fun generateItemsFrom(
        legacyItems: List<LegacyItem>,
        activity: Activity?
    ): List<WeeItem> {
        val result = arrayListOf<WeeItem>()
        val thisUserId = getUserId()
        // Orders start at the current time and grow by 1000 per item. The first item gets the
        // smallest value, so by millisOrder descending the input order is reversed: three items at
        // T show as T+2000, T+1000, T.
        var countOrder = System.currentTimeMillis()
        legacyItems.forEach {
            val item = WeeItem()
            item._id = it._id
            item.userId = thisUserId // if null -> loaded as guest
            item.dateCreated = Date(it.dateCreated)
            item.isFolder = it.isFolder.toBoolean()
            item.dateModified = Date(it.dateModified)
            item.font = it.textFont
            item.alpha = (it.noteAlpha / 255f * 100).toInt()
            item.millisOrder = countOrder
            item.password = it.password
            item.text = it.text ?: ""
            item.textSize = it.textSize
            item.textColor = LEGACY_COLOR_PALETTE.getOrNull(it.textColor)?.getHEXString()
                ?: "#000000"
            item.textAlign = LEGACY_TEXT_ALIGN_MAP.get(it.textAlign) ?: 0
            item.bgTheme = if (it.themeBG >= 6) it.themeBG else 0
            item.bgColor =
                if (it.isFolder.toBoolean()) LEGACY_FOLDER_BG_COLOR_MAP.getOrDefault(
                    it.themeBG,
                    "#FEDF7A"
                ) else LEGACY_NOTE_BG_COLOR_MAP.getOrDefault(
                    it.themeBG,
                    "#FFD200"
                )
            item.holder = it.themeHolder
            item.angle = it.angle
            item.drawData = it.imageData
            item.penSize = it.penThickness
            item.penColor =
                LEGACY_COLOR_PALETTE.getOrNull(it.penColor)?.getHEXString() ?: "#000000"
            item.lastUsedTool = it.lastTool // accept legacy index
            item.dateDeleted =
                if (it.dateDeleted > 0) Date(it.dateDeleted) else null
            item.dateReminder =
                if (it.dateReminder > 0) Date(it.dateReminder) else null
            countOrder += 1000
            result.add(item)

            // countOrder was already advanced, so for the third item (T+3000) a reminder is
            // scheduled only if it lies more than 3000 ms ahead, and only when an activity is
            // given.
            if (it.dateReminder > countOrder
                && activity != null
            ) {
                activity.scheduleNotification(
                    Date(it.dateReminder),
                    "${it._id}",
                    it.text,
                    it.dateCreated
                )
            }
        }
        return result
    }

    fun insertCopyToRealm(item: WeeItem?) {
        item ?: return
        val copy = generateUnmanagedCopy(item, item.userId, true)
        currentRealm()?.beginTransaction()
        copyContents(item, copy, currentRealm(), true)
        // A copy made inside a folder joins the folder's contents, as insertItem does.
        copy.container?.contents?.add(copy)
        currentRealm()?.commitTransaction()
    }

    /**
     * Items inside a folder are added to the folder's list in a synchronous transaction, so the
     * folder must already be managed. Root items use an async transaction instead, so they appear
     * in the realm only after it completes.
     */
    private fun insertItem(item: WeeItem) {
        val folder = item.container
        if (folder != null) {
            val rlm = currentRealm()
            rlm?.beginTransaction()
            folder.contents.add(item)
            currentRealm()?.commitTransaction()
        } else {
            val rlm = currentRealm()
            rlm?.executeTransactionAsync { transactionRealm ->
                transactionRealm.insertOrUpdate(item)
            }
        }
    }

    /**
     * Returns the managed copy, or null when no realm is loaded.
     */
    fun insertEmptyWidgetItem(isFolder: Boolean, context: Context): WeeItem? {
        val newItem = WeeItem(
            isFolder = isFolder,
            bgColor = if (isFolder) "#FEDF7A" else "#FFD200",
            text = if (isFolder) context.getString(R.string.new_folder) else "",
            userId = getUser()?.id
        )
        currentRealm()?.beginTransaction()
        val managedItem = currentRealm()?.copyToRealm(newItem)
        currentRealm()?.commitTransaction()

        return managedItem
    }

    fun insertEmptyNote(
        container: WeeItem?,
        sharedPrefs: SharedPreferences
    ) {

        // Each style of the new note comes from the last values stored in the given preferences,
        // with fixed defaults when a key is absent.
        val trackColor = sharedPrefs.getString("key_last_note_color", "#FFD200") ?: "#FFD200"
        val trackLastTool =
            sharedPrefs.getInt("last_used_tool", 0)
        val trackLastTextSize =
            sharedPrefs.getInt("last_text_size", 16)
        val trackLastPenSize =
            sharedPrefs.getInt("last_pen_size", 8)
        val trackLastFont = sharedPrefs.getInt("last_font", 0)
        val trackLastTextStyle =
            sharedPrefs.getInt("last_text_style", 0)
        val trackLastTextAlign =
            sharedPrefs.getInt("last_text_align", 0)
        val trackLastTextColor =
            sharedPrefs.getString("key_last_text_color", "#000000")
                ?: "#000000"
        val trackLastPenColor =
            sharedPrefs.getString("key_last_pen_color", "#000000")
                ?: "#000000"
        val trackLastBgStyle =
            sharedPrefs.getInt("last_bg_style", 0)
        val trackLastHolder =
            sharedPrefs.getInt("last_holder", 0)

        // A non-null container password, even an empty one, locks the new note, as does a
        // container that is itself inside a locked folder.
        val hasLockedParent = container?.password != null || container?.hasLockedParent == true

        val newItem = WeeItem(
            bgColor = trackColor,
            textSize = trackLastTextSize,
            textColor = trackLastTextColor,
            textAlign = trackLastTextAlign,
            penSize = trackLastPenSize,
            penColor = trackLastPenColor,
            lastUsedTool = trackLastTool,
            font = trackLastFont,
            fontStyle = trackLastTextStyle,
            bgTheme = trackLastBgStyle,
            holder = trackLastHolder,
            userId = getUser()?.id,
            container = container,
            hasLockedParent = hasLockedParent
        )

        insertItem(newItem)
    }

    fun insertFolderAndAddContents(
        context: Context,
        container: WeeItem?,
        name: String? = null,
        bg: String? = null,
        pass: String? = null,
        contents: List<WeeItem>
    ) {

        // The folder is written with copyToRealm so its managed instance can receive the moved
        // items in the same transaction.
        val folderToInsert = createFolder(context, container, name, bg, pass)

        currentRealm()?.beginTransaction()
        val folderManaged = currentRealm()?.copyToRealm(folderToInsert)
        container?.contents?.add(folderManaged)

        val time = System.currentTimeMillis()
        var countMillisOffset: Long = 0
        // Iterating in reverse gives the first listed item the largest millisOrder. With [A, B, C]
        // at time T, C gets T, B gets T+1000 and A gets T+2000, so descending order shows A, B, C
        // as given. Each item leaves its previous folder's list before joining the new one.
        contents.reversed().forEach { item ->
            item.millisOrder = time + countMillisOffset
            item.container?.contents?.remove(item)
            item.container = folderManaged
            folderManaged?.contents?.add(item)
            countMillisOffset += 1000
        }
        currentRealm()?.commitTransaction()
    }

    /**
     * Builds an unmanaged folder without writing it. The name falls back to the new-folder string,
     * and the color falls back to the last folder color stored in preferences, then to a fixed
     * default.
     */
    private fun createFolder(
        context: Context,
        container: WeeItem?,
        name: String? = null,
        bg: String? = null,
        pass: String? = null
    ): WeeItem {
        // by default non-locked
        val trackName = name ?: context.getString(R.string.new_folder)
        val trackLastFolderColor =
            bg ?: context.getSharedPrefsV6().getString(
                "key_last_folder_color",
                "#FEDF7A"
            )
                ?: "#FEDF7A"

        val hasLockedParent = container?.password != null || container?.hasLockedParent == true

        return WeeItem(
            isFolder = true,
            bgColor = trackLastFolderColor,
            text = trackName,
            password = pass,
            userId = getUser()?.id,
            container = container,
            hasLockedParent = hasLockedParent
        )
    }

    fun insertFolder(
        context: Context,
        container: WeeItem? = null,
        name: String? = null,
        bg: String? = null,
        pass: String? = null
    ) {
        insertItem(createFolder(context, container, name, bg, pass))
    }

    /**
     * Does nothing when both the order and the container are unchanged. A null container moves the
     * item to the root, and the two contents lists are kept in step with the item's container
     * link.
     */
    fun updateOrder(item: WeeItem?, order: Long, container: WeeItem?) {
        item ?: return
        if (item.millisOrder == order && item.container == container) return
        currentRealm()?.beginTransaction()

        if (item.container != container) {
            item.container?.contents?.remove(item)
            item.container = container
            container?.contents?.add(item)
        }
        item.millisOrder = order
        currentRealm()?.commitTransaction()
    }

    /**
     * Uses the same reverse order and 1000 ms spacing as insertFolderAndAddContents. An order of 0
     * leaves each item's millisOrder as it was and only moves the items.
     */
    fun updateContainer(
        items: List<WeeItem>,
        container: WeeItem?,
        order: Long
    ) {
        currentRealm()?.beginTransaction()
        var countMillisOffset: Long = 0
        items.reversed().forEach { item ->
            if (order != 0L) {
                // bring to front
                item.millisOrder = order + countMillisOffset
            }
            item.container?.contents?.remove(item)
            item.container = container
            container?.contents?.add(item)
            countMillisOffset += 1000
        }
        currentRealm()?.commitTransaction()
    }

    fun removePassword(item: WeeItem) {
        item.password ?: return
        currentRealm()?.beginTransaction()
        item.setPassword(null)
        currentRealm()?.commitTransaction()
    }

    /**
     * Pending notifications are cancelled as each reminder date is cleared, all in one
     * transaction.
     */
    fun clearReminders(items: List<WeeItem>, context: Context) {
        currentRealm()?.beginTransaction()
        items.forEach { item ->
            item.cancelPendingNotificationIfNeeded(context)
            item.dateReminder = null
        }
        currentRealm()?.commitTransaction()
    }
}
