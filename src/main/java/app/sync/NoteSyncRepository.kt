/*
 * Keeps the user's notes and folders in a Realm, publishes that realm together with an auth state
 * and a sync state through LiveData, and mirrors local edits to a remote service through SyncApi.
 * Edits such as addItem, moveItem, moveItems and deleteItem first write the published realm, then
 * store a LocalChange in the separate "mongo-changes" realm and send the change right away. sync()
 * later batches every stored LocalChange into one SyncRequest. applySyncResponse takes a server
 * answer, deletes the changes the server processed, writes received items into the user realm and
 * can send a follow-up request. The mongoUser session fields and the sync state pair are shared by
 * these paths, and logIn and logOut swap the published realm, setting replacedRealm before the
 * LiveData changes.
 */
package app.sync

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.listeners.WeeItemSyncListener
import app.ui.callbacks.DispatchingCallback
import app.widget.helpers.SyncUtils
import app.widget.helpers.applyFolderFields
import app.widget.helpers.applyNoteFields
import app.widget.helpers.getErrorMessage
import app.widget.helpers.parseFolderJson
import app.widget.helpers.parseNoteJson
import appcontext.AppContextHolder
import com.google.gson.Gson
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.BaseModule
import com.obbelix.widget.stickynotes.data.models.ChangeModule
import com.obbelix.widget.stickynotes.data.models.LocalChange
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.models.MongoUser
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.data.models.SyncResponse
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.data.models.WeeUser
import com.obbelix.widget.stickynotes.utils.LEGACY_COLOR_PALETTE
import com.obbelix.widget.stickynotes.utils.LEGACY_FOLDER_BG_COLOR_MAP
import com.obbelix.widget.stickynotes.utils.LEGACY_NOTE_BG_COLOR_MAP
import com.obbelix.widget.stickynotes.utils.LEGACY_TEXT_ALIGN_MAP
import com.obbelix.widget.stickynotes.utils.SUB_VALID
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_BG
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_DATE_CRE_NEW_FIRST
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_DATE_CRE_OLD_FIRST
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_DATE_MOD_NEW_FIRST
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_DATE_MOD_OLD_FIRST
import com.obbelix.widget.stickynotes.utils.VALUE_SORT_HOLDER
import com.obbelix.widget.stickynotes.utils.getHEXString
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import com.obbelix.widget.stickynotes.utils.getSubscriptionStatus
import com.obbelix.widget.stickynotes.utils.moveToTrash
import com.obbelix.widget.stickynotes.utils.scheduleNotification
import io.realm.Case
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.realm.exceptions.RealmFileException
import io.realm.mongodb.AppConfiguration
import io.realm.mongodb.User
import io.realm.mongodb.sync.SyncConfiguration
import org.bson.types.ObjectId
import java.util.Date

/**
 * Constructing an instance already starts choosing and opening the item realm, so a new instance
 * has side effects. The companion's instance field can hold a shared instance.
 */
class NoteSyncRepository {

    /**
     * Set to true by logOut once the session has ended. Nothing in this class reads it.
     */
    var signedOut = false

    /**
     * Holds the realm that was published before the latest swap in logIn or logOut. It is assigned
     * before the LiveData gets the new realm, so observers can reach both realms.
     */
    var replacedRealm: Realm? = null
        set

    /**
     * The WeeUser of the sync user, watched while the sync realm is open.
     */
    var results: RealmResults<WeeUser>? = null

    /**
     * Set by logIn when no sync user exists. sync() does nothing while it is true.
     * WeeItemChangeListener clears it when the account's items are shown and then requests the
     * account's data.
     */
    var localOnlyMode = false

    /**
     * Every item query and edit here goes through the current value via getLocalRealm, so those
     * calls see null until init or a login publishes a realm.
     */
    private val localRealmLiveData: Lazy<MutableLiveData<Realm>> =
        lazy { MutableLiveData<Realm>() }
    /**
     * getSyncUser reads currentUser() from the App stored here. That value is set once, in init.
     */
    private val appLiveData: Lazy<MutableLiveData<io.realm.mongodb.App>> =
        lazy { MutableLiveData<io.realm.mongodb.App>() }
    /**
     * In the shown code the first value is 2 after a session or sync user is found and 0 after
     * logOut. The second value is always null here.
     */
    private val authStateLiveData: Lazy<MutableLiveData<Pair<Int, String?>>> =
        lazy { MutableLiveData<Pair<Int, String?>>() }
    /**
     * The first value is 1 while a request sent by sync() or applySyncResponse is pending and 0
     * after finishSync. The second value carries an error message.
     */
    private val syncStateLiveData: Lazy<MutableLiveData<Pair<Int, String?>>> =
        lazy { MutableLiveData<Pair<Int, String?>>() }

    /**
     * Holds the login, sessionId and accountId that the remote calls need. Several of those calls
     * use !! on sessionId or accountId, so they expect a signed-in user.
     */
    val mongoUser = MongoUser()
    /**
     * setSyncState uses this handler to move LiveData writes onto the main looper when the caller
     * runs on a background thread, because setValue must run on the main thread.
     */
    val mainHandler: Handler

    init {
        // The sync state starts idle with no message. Otherwise sync() would find a null value,
        // which it also treats as not running.
        getSyncStateLiveData().value = Pair(0, null)

        // The App is stored before getSyncUser is called just below, because getSyncUser returns
        // null while appLiveData is empty.
        val realmApp = io.realm.mongodb.App(AppConfiguration.Builder("YOUR_REALM_APP_ID").build())
        appLiveData.value.value = realmApp

        // There are three cases. If a sync user exists, its synced realm is opened asynchronously.
        // If only a stored login exists, the user realm comes from SyncUtils.openRealm. Otherwise
        // the device-only "local-realm" is opened.
        val syncUser = getSyncUser()
        if (syncUser != null) {
            val syncConfiguration = SyncConfiguration.Builder(syncUser)
                .modules(BaseModule())
                .build()
            // The realm opens asynchronously, so getLocalRealm stays null until onSuccess runs.
            // Queries made before that point get null from buildUserItemsQuery.
            Realm.getInstanceAsync(syncConfiguration, object : Realm.Callback() {
                // The sync realm becomes the item realm. The user's WeeUser is watched, so its
                // deletion signs the user out (WeeItemSyncListener kind 2).
                override fun onSuccess(realm: Realm) {
                    // This branch uses postValue, while the other two branches set the auth value
                    // directly.
                    getAuthStateLiveData().postValue(Pair(2, null))
                    // Listeners on an earlier result set are removed first, so only one listener
                    // watches the user's WeeUser.
                    results?.removeAllChangeListeners()
                    // The WeeUser is matched by the sync user's id, and findAllAsync fills the
                    // results in the background.
                    results = realm.where(WeeUser::class.java).equalTo("userId", syncUser.id).findAllAsync()
                    results?.addChangeListener(WeeItemSyncListener(realm, syncUser, this@NoteSyncRepository, 2)
                        as OrderedRealmCollectionChangeListener<RealmResults<WeeUser>>)
                    // The realm is published only after the listener is attached.
                    getLocalRealmLiveData().value = realm
                }
            })
        } else if (mongoUser.login != null) {
            // A stored login counts as signed in even though there is no sync user.
            getAuthStateLiveData().value = Pair(2, null)
            // If openRealm returns null, observers receive null as the published value.
            getLocalRealmLiveData().value = SyncUtils.openRealm()
        } else {
            // openLocalRealm returns null on a RealmFileException. In that case the LiveData is
            // left empty.
            val realm = openLocalRealm()
            if (realm != null) {
                getLocalRealmLiveData().value = realm
            }
        }
        // The handler is assigned at the end of init. Nothing earlier in init posts through it.
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Either kind of session counts: a Realm sync user or a stored login.
     */
    fun hasSession(): Boolean {
        return getSyncUser() != null || mongoUser.login != null
    }

    /**
     * True only while the stored subscription status is the valid one; ads and the widget banner
     * depend on it.
     */
    fun isPremium(): Boolean {
        return AppContextHolder.appContext.getSubscriptionStatus() == SUB_VALID
    }

    /**
     * Does nothing while localOnlyMode is set, without a login, or while the sync state is 1.
     * Without pending local changes it only fetches server changes. Otherwise it sends every stored
     * LocalChange, split by type.
     */
    fun sync(isBackgroundThread: Boolean) {
        if (localOnlyMode) return
        if (mongoUser.login == null) return
        // State 1 means a sync is already running.
        val syncState = getSyncStateLiveData().value
        if (syncState != null && syncState.first == 1) {
            return
        }

        // A null changes realm, from a file error, is handled the same way as an empty one: only
        // server changes are fetched.
        val changesRealm = openChangesRealm()

        if (changesRealm == null || changesRealm.isEmpty) {
            changesRealm?.close()
            // This fetch path posts an empty note list and does not set the sync state to 1, so a
            // second sync() call can start while it is pending.
            SyncApi.postNotes(emptyList(), mongoUser.sessionId!!, SyncResponseCallback(0, this, isBackgroundThread))
            return
        }
        // The results are live on changesRealm, so the realm is closed only after the loop below
        // has read them.
        val allLocalChanges = changesRealm.where(LocalChange::class.java).findAll()
        val allLocalChangesSize = allLocalChanges.size

        val notesToUpdate = arrayListOf<MongoNote>()
        val notesToInsert = arrayListOf<MongoNote>()
        val foldersToUpdate = arrayListOf<MongoFolder>()
        val foldersToInsert = arrayListOf<MongoFolder>()
        // Change type 0 is an insert, doc type 1 is a folder.
        for (localChange in allLocalChanges) {
            // A change without JSON is skipped here but not deleted, so it stays stored until a
            // server answer lists its id as processed.
            val localChangeJson = localChange.json ?: continue
            if (localChange.docType == 1) {
                val folderToSync = parseFolderJson(localChangeJson)
                // Any change type other than 0 counts as an update, for example the 1 written by
                // pushChange.
                if (localChange.changeType == 0)
                    foldersToInsert.add(folderToSync)
                else foldersToUpdate.add(folderToSync)
            } else {
                val noteToSync = parseNoteJson(localChangeJson)
                if (localChange.changeType == 0) {
                    noteToSync.toString()
                    notesToInsert.add(noteToSync)
                } else {
                    notesToUpdate.add(noteToSync)
                }
            }
        }
        changesRealm.close()

        // Updates and inserts travel in one request, and the request object is also handed to the
        // callback.
        val syncRequest = SyncRequest(
            mongoUser.sessionId!!,
            mongoUser.accountId!!,
            notesToUpdate,
            foldersToUpdate,
            notesToInsert,
            foldersToInsert
        )

        // The state is set to 1 before sending, so a repeated sync() returns early until
        // finishSync resets the state to 0.
        setSyncState(Pair(1, null), isBackgroundThread)
        SyncApi.sendSyncRequest(syncRequest, mongoUser.sessionId!!, SyncResponseCallback(0, this, isBackgroundThread, syncRequest))
    }

    /**
     * The state is posted to the main thread for background callers and set directly for others.
     */
    private fun setSyncState(state: Pair<Int, String?>, isBackgroundThread: Boolean) {
        if (isBackgroundThread) {
            mainHandler.post { getSyncStateLiveData().value = state }
        } else {
            getSyncStateLiveData().value = state
        }
    }

    /**
     * The last_time_sync timestamp is stored even when errorMessage is set, so it records the last
     * attempt, not the last success.
     */
    fun finishSync(errorMessage: String?, isBackgroundThread: Boolean) {
        setSyncState(Pair(0, errorMessage), isBackgroundThread)
        val prefs = AppContextHolder.appContext.getSharedPrefsV6()
        val edit = prefs.edit()
        edit.putLong("last_time_sync", Date().time)
        edit.apply()
    }

    // Enqueue a single item change.
    fun pushChange(note: MongoNote?, folder: MongoFolder?) {
        // Without an accountId nothing is recorded or sent.
        val accountId = mongoUser.accountId
        if (accountId != null) {
            // If both a folder and a note are passed, only the folder is handled.
            if (folder != null) {
                folder.accountId = accountId
                val folderJson = Gson().toJson(folder)
                // Change type 1 (update) and doc type 1 (folder) are stored before the remote
                // call, so the change stays queued for sync() if that call fails.
                saveChange(folder._id, folderJson.encodeToByteArray(), 1, 1)
                updateFolderRemote(folder)
                return
            }
            if (note != null) {
                note.accountId = accountId
                val noteJson = Gson().toJson(note)
                saveChange(note._id, noteJson.encodeToByteArray(), 1, 0)
                // The callback kind 4 is the same one used for folder updates, while addItem
                // passes 5 for posts.
                SyncApi.updateNote(note, mongoUser.sessionId!!, NoteCallback(this, note, 4))
            }
        }
    }

    private fun updateFolderRemote(folder: MongoFolder) {
        // The sessionId is dereferenced with !!, so this is reached only from pushChange after an
        // accountId check.
        SyncApi.updateFolder(folder, mongoUser.sessionId!!, FolderCallback(this, folder, 4))
    }

    // Applies the server's answer to the local realms and asks for what is still missing.
    fun applySyncResponse(response: SyncResponse?, isBackgroundThread: Boolean) {
        // A null response changes nothing, not even the sync state.
        response ?: return
        val changesRealm = openChangesRealm()

        // Remove the local changes that were processed.
        changesRealm?.beginTransaction()

        var markedChanges = 0

        // Each processed id removes its matching LocalChange inside the open transaction. An id
        // that has no stored change still increases the count.
        response.localChangesDocIdsProcessed?.forEach { id ->
            deleteLocalChange(changesRealm, id)
            markedChanges++
        }

        // The transaction is committed only when at least one id was listed. Otherwise it is
        // cancelled.
        if (markedChanges > 0) {
            changesRealm?.commitTransaction()
        } else {
            changesRealm?.cancelTransaction()
        }
        changesRealm?.close()

        // This is a separate instance of the user realm, not the published one, and it is closed
        // once the upload lists have been built.
        val userRealm = SyncUtils.openRealm()

        userRealm?.beginTransaction()

        // Ids of the items received from the server.
        val mReceivedMongoIds = arrayListOf<String>()

        // Folders are inserted before notes in the same transaction, so insertNotes can find a
        // note's container among folders that have just been written. A null return becomes an
        // empty list.
        val insertedFoldersIds: Collection<String> = insertFolders(userRealm, response.foldersToInsert) ?: emptyList()
        val insertedNotesIds: Collection<String> = insertNotes(userRealm, response.notesToInsert) ?: emptyList()
        mReceivedMongoIds.addAll(insertedFoldersIds)
        mReceivedMongoIds.addAll(insertedNotesIds)

        // Ids of updated items that are missing locally and must be requested.
        val newFolderIds = arrayListOf<String>()
        val newNoteIds = arrayListOf<String>()

        // An update for an item that is not stored locally cannot be applied. Its id is collected
        // and requested in the follow-up request.
        response.foldersToUpdate?.forEach next@{ folder ->
            val folderId = ObjectId(folder._id)
            val localChild = userRealm?.where(WeeItem::class.java)
                ?.equalTo("_id", folderId)
                ?.findFirst()

            if (localChild == null) {
                newFolderIds.add(folder._id)
                return@next
            }
            // applyFolderFields copies the server fields onto the managed item inside the open
            // transaction.
            applyFolderFields(localChild, folder, userRealm)
            mReceivedMongoIds.add(folder._id)
        }

        response.notesToUpdate?.forEach next@{ note ->
            val noteId = ObjectId(note._id)
            val localChild = userRealm?.where(WeeItem::class.java)
                ?.equalTo("_id", noteId)
                ?.findFirst()

            if (localChild == null) {
                newNoteIds.add(note._id)
                return@next
            }
            // Notes also receive the application context, which applyNoteFields takes in addition
            // to the realm.
            applyNoteFields(localChild, note, userRealm, AppContextHolder.appContext)
            mReceivedMongoIds.add(note._id)
        }

        // The transaction is committed only when something was inserted or updated. The received
        // ids are then reported with sendDeletions.
        if (mReceivedMongoIds.isNotEmpty()) {
            userRealm?.commitTransaction()
            SyncApi.sendDeletions(mongoUser.sessionId, mReceivedMongoIds)
        } else {
            userRealm?.cancelTransaction()
        }
        mReceivedMongoIds.size

        val folderInsertsArray = arrayListOf<MongoFolder>()
        val noteInsertsArray = arrayListOf<MongoNote>()

        // The ids to upload are looked up in the same user realm. Ids that are malformed or
        // missing locally are skipped.
        if (response.hasIdsToUpload()) {
            response.folderIdsToUpload?.forEach { id ->
                val thisFolder = findItemById(userRealm, id)
                if (thisFolder != null) {
                    folderInsertsArray.add(MongoFolder(thisFolder))
                }
            }
            response.noteIdsToUpload?.forEach { id ->
                val thisNote = findItemById(userRealm, id)
                if (thisNote != null) {
                    noteInsertsArray.add(MongoNote(thisNote))
                }
            }
        }
        // The realm is closed only after the MongoFolder and MongoNote objects have been built
        // from its items.
        userRealm?.close()

        // For example, an answer with one note update whose id is unknown locally puts that id
        // into noteIdsToGet, and the follow-up below is sent with callback kind 1.
        val syncRequest = SyncRequest(mongoUser.sessionId!!, mongoUser.accountId!!)
        syncRequest.folderIdsToGet = newFolderIds
        syncRequest.noteIdsToGet = newNoteIds
        syncRequest.folderInserts = folderInsertsArray
        syncRequest.noteInserts = noteInsertsArray

        // When there is nothing to fetch or upload, no request is sent and this method leaves the
        // sync state unchanged.
        if (syncRequest.hasIdsToGet() || response.hasIdsToUpload()) {
            setSyncState(Pair(1, null), isBackgroundThread)
            SyncApi.sendSyncRequest(syncRequest, mongoUser.sessionId!!, SyncResponseCallback(1, this, isBackgroundThread))
        }
    }

    /**
     * An item with a container is added to the container's list in a synchronous transaction. An
     * item at root is written by an asynchronous transaction, so it may not be stored yet when
     * this method returns.
     */
    fun addItem(item: WeeItem) {
        val container = item.container
        if (container != null) {
            getLocalRealm()?.beginTransaction()
            container.contents.add(item)
            getLocalRealm()?.commitTransaction()
        } else {
            getLocalRealm()?.executeTransactionAsync { it.insertOrUpdate(item) }
        }

        // Without an accountId the item is only stored locally and no change is queued.
        val accountId = mongoUser.accountId
        if (accountId != null) {
            if (item.isFolder) {
                val folderDoc = MongoFolder(item)
                folderDoc.accountId = accountId

                val changesTempRealm = openChangesRealm()

                // Save the new change to the changes database.
                val insertUpdate = folderDoc.toJsonByteArray()
                // Change type 0 (insert) and doc type 1 (folder) are the values that sync() reads
                // back to fill foldersToInsert.
                saveChange(folderDoc._id, insertUpdate, 0, 1)
                changesTempRealm?.close()

                // The folder is posted right away with callback kind 5, and the stored change is
                // kept for sync() in case the post fails.
                SyncApi.postFolder(folderDoc, mongoUser.sessionId!!, FolderCallback(this, folderDoc, 5))
                return
            }
            val noteDoc = MongoNote(item)
            noteDoc.accountId = accountId

            // Save the new change to the changes database.
            val insertUpdate = noteDoc.toJsonByteArray()
            // Doc type 0 marks a note, so sync() puts this change into notesToInsert.
            saveChange(noteDoc._id, insertUpdate, 0, 0)

            SyncApi.postNote(noteDoc, mongoUser.sessionId!!, NoteCallback(this, noteDoc, 5))
        }
    }

    /**
     * Items are handled in reverse order with a 1000 ms step. For example, millisOrder 5000 with
     * [a, b, c] gives c 5000, b 6000 and a 7000. A millisOrder of 0 keeps the existing orders. All
     * moves share one transaction before the updates are sent.
     */
    fun moveItems(items: List<WeeItem>, targetContainer: WeeItem?, millisOrder: Long) {
        val itemsToReset = ArrayList<MongoNote>()
        val foldersToReset = ArrayList<MongoFolder>()
        getLocalRealm()?.beginTransaction()
        var orderOffset = 0L
        items.reversed().forEach { item ->
            val oldContainerWasNested = item.container != null

            // Set millisOrder only if it's provided
            if (millisOrder != 0L) item.millisOrder = millisOrder + orderOffset

            // The item is removed from its old container's list before it is reassigned, so it is
            // never listed in two containers. A root item has no list to leave.
            item.container?.contents?.remove(item)
            item.container = targetContainer
            targetContainer?.contents?.add(item)

            // The offset grows even when millisOrder is 0, but it is only applied when millisOrder
            // is non-zero.
            orderOffset += 1000L

            if (item.isFolder) {
                val folderChild = MongoFolder(item._id.toHexString())

                // An item moved to or kept at root sends an empty container. Otherwise the target's
                // ObjectId text is sent.
                if (targetContainer == null && oldContainerWasNested) {
                    folderChild.container = ""
                } else {
                    folderChild.container = targetContainer?._id?.toString() ?: ""
                }

                folderChild.millisOrder = item.millisOrder // Set the new index.
                foldersToReset.add(folderChild)
                return@forEach
            }
            // Only the id, container and order are filled in, so the remote update carries just
            // the move.
            val noteChild = MongoNote(item._id.toHexString())

            if (targetContainer == null && oldContainerWasNested) {
                noteChild.container = ""
            } else {
                noteChild.container = targetContainer?._id?.toString() ?: ""
            }

            noteChild.millisOrder = item.millisOrder // Set the new item index position.
            itemsToReset.add(noteChild)
        }
        getLocalRealm()?.commitTransaction()
        // The updates are pushed after the commit, so the local move is stored even if sending
        // fails.
        pushUpdates(itemsToReset, foldersToReset)
    }

    /**
     * Nothing happens for a null item or when neither the order nor the container changes.
     */
    fun moveItem(item: WeeItem?, newOrder: Long, targetContainer: WeeItem?) {
        if (item != null && (item.millisOrder != newOrder || item.container != targetContainer)) {
            val updatedItem: WeeItem = item

            getLocalRealm()?.beginTransaction()

            val containerChanged: Boolean
            if (updatedItem.container != targetContainer) {
                updatedItem.container?.contents?.remove(updatedItem)
                updatedItem.container = targetContainer
                targetContainer?.contents?.add(updatedItem)
                containerChanged = true
            } else {
                containerChanged = false
            }
            // The order is written even when only the container changed, using the same newOrder.
            updatedItem.millisOrder = newOrder
            getLocalRealm()?.commitTransaction()

            // The container field is set only when the container changed, with "" for root.
            // Otherwise it is left unset, so a change of order alone does not send a container.
            if (mongoUser.login != null) {
                if (updatedItem.isFolder) {
                    val folderChild = MongoFolder(updatedItem._id.toHexString())
                    folderChild.millisOrder = updatedItem.millisOrder // Set the new item index position.
                    if (containerChanged) {
                        if (updatedItem.container == null) {
                            folderChild.container = ""
                        } else {
                            // For a non-null container, toString() of the ObjectId gives its hex
                            // text.
                            folderChild.container = (updatedItem.container?._id).toString()
                        }
                    }

                    pushChange(null, folderChild)
                    return
                }
                val noteChild = MongoNote(updatedItem._id.toHexString())
                noteChild.millisOrder = updatedItem.millisOrder // Set the new item index position.
                if (containerChanged) {
                    if (updatedItem.container == null) {
                        noteChild.container = ""
                    } else {
                        noteChild.container = (updatedItem.container?._id).toString()
                    }
                }

                pushChange(noteChild, null)
            }
        }
    }

    /**
     * A null item is ignored. moveToTrash runs inside the local transaction.
     */
    fun deleteItem(context: Context, item: WeeItem?) {
        if (item == null) return

        getLocalRealm()?.beginTransaction()
        item.moveToTrash(context)
        getLocalRealm()?.commitTransaction()

        // This checks sessionId, while pushChange then checks accountId. Both must be set for
        // anything to be queued.
        if (mongoUser.sessionId != null) {
            if (item.isFolder) {
                val folderChild = MongoFolder(item._id.toHexString())
                folderChild.container = ""
                // The deletion time is read after moveToTrash, so it is whatever dateDeleted that
                // call left, possibly null.
                folderChild.millisDeleted = item.dateDeleted?.time
                pushChange(null, folderChild)
            } else {
                val noteChild = MongoNote(item._id.toHexString())
                noteChild.container = ""
                noteChild.millisDeleted = item.dateDeleted?.time
                pushChange(noteChild, null)
            }
        }
    }

    /**
     * Without a session nothing is sent. Exactly one note or exactly one folder goes through
     * pushChange. Every other combination, including two empty lists, is sent as one batch
     * request, and that batch path stores no LocalChange entries.
     */
    fun pushUpdates(itemsToReset: ArrayList<MongoNote>, foldersToReset: List<MongoFolder>) {
        if (mongoUser.sessionId != null) {
            // A single change goes through the simpler call.
            if (itemsToReset.size == 1 && foldersToReset.isEmpty()) {
                pushChange(itemsToReset.first(), null)
            } else if (itemsToReset.isEmpty() && foldersToReset.size == 1) {
                pushChange(null, foldersToReset.first())
            } else {
                val accountId = mongoUser.accountId!!
                val sessionId = mongoUser.sessionId!!
                val updatesSyncRequest = SyncRequest(sessionId, accountId)
                updatesSyncRequest.noteUpdates = itemsToReset                    // The array of notes (updates).
                updatesSyncRequest.folderUpdates = foldersToReset                // The array of folders (updates).

                if (mongoUser.sessionId != null) {
                    SyncApi.sendSyncRequest(updatesSyncRequest, mongoUser.sessionId!!, SyncResponseCallback(0, this, false, updatesSyncRequest))
                }
            }
        }
    }

    /**
     * With a sync user, every root item and all of its descendants are copied into the user realm
     * under the account id, and the sync user is then logged out. Without one, the user realm is
     * shown and localOnlyMode holds sync() back until the account's data has been requested.
     */
    fun logIn(identityProvider: String, username: String, password: String) {
        // The auth state becomes 2 right after signIn, whether or not the sync user branch
        // follows.
        mongoUser.signIn(identityProvider, username, password)
        getAuthStateLiveData().value = Pair(2, null)
        if (getSyncUser() != null) {
            val migrationRealm = SyncUtils.openRealm()
            val localRealm = getLocalRealm()!!
            migrationRealm!!
            // The account id is read while the sync user is still current, before logOutAsync runs
            // below.
            val accountId = getUserAccountId()

            // When the local realm is empty there is nothing to copy, so it is only swapped and
            // the sync user is logged out.
            if (localRealm.isEmpty) {
                // replacedRealm keeps the realm being replaced, while the LiveData publishes the
                // user realm.
                replacedRealm = localRealm
                getLocalRealmLiveData().value = migrationRealm
                val user = getSyncUser()
                if (user != null) {
                    user.logOutAsync { }
                }
                return
            }
            migrationRealm.beginTransaction()

            // Copy the root items with their children into migrationRealm.
            val localRoots = localRealm.where(WeeItem::class.java).isNull("container").findAll()
            // Only items without a container are copied directly, and copyChildren walks down from
            // each one. syncableOnly false keeps the deletion and reminder dates.
            localRoots.forEach { root ->
                copyChildren(root, copyItem(root, accountId, false), migrationRealm, false)
            }

            migrationRealm.commitTransaction()
            localRoots.size

            // The old realm is kept in replacedRealm before the user realm is published.
            replacedRealm = localRealm
            getLocalRealmLiveData().value = migrationRealm

            val user = getSyncUser()
            if (user != null) {
                user.logOutAsync { }
            }
            return
        }
        // Without a sync user the current realm is kept in replacedRealm, and localOnlyMode blocks
        // sync() until the account's items are shown.
        replacedRealm = getLocalRealm()
        localOnlyMode = true
        getLocalRealmLiveData().value = SyncUtils.openRealm()
    }

    /**
     * The sync user is logged out first in every case. The rest runs only when a login exists.
     */
    fun logOut() {
        val syncUser = getSyncUser()
        syncUser?.logOutAsync { }
        if (mongoUser.login == null) return

        mongoUser.signOut()
        getAuthStateLiveData().value = Pair(0, null)
        signedOut = true

        // All items in the published realm and all queued changes are deleted, so changes that
        // were never sent are lost at logout.
        val userRealm = getLocalRealm()
        if (userRealm != null && !userRealm.isEmpty) {
            userRealm.beginTransaction()
            userRealm.deleteAll()
            userRealm.commitTransaction()
        }
        val changesRealm = openChangesRealm()
        if (changesRealm != null && !changesRealm.isEmpty) {
            changesRealm.beginTransaction()
            changesRealm.deleteAll()
            changesRealm.commitTransaction()
        }
        changesRealm?.close()

        // The device-only realm is opened again and published. If it cannot be opened, the cleared
        // user realm stays published.
        val realm = openLocalRealm()
        if (realm != null) {
            // As in logIn, replacedRealm is read before the LiveData changes, so it holds the realm
            // being replaced.
            replacedRealm = getLocalRealm()
            getLocalRealmLiveData().value = realm
        }
    }

    /**
     * Builds the folder tree from flat journal records. A record belongs to a folder when its
     * parentMillisCreated equals the folder's dateCreated in milliseconds. Each level scans all
     * records, then the method recurses into the folder's contents.
     */
    fun attachChildren(items: List<WeeItem>, journalRecords: ArrayList<NoteRecord>, activity: Activity) {
        items.forEach {
            if (!it.isFolder) return@forEach

            val subRecords = ArrayList<NoteRecord>()

            // add only child journal records
            journalRecords.forEach { entry ->
                if (entry.parentMillisCreated == it.dateCreated.time) subRecords.add(entry)
            }

            // if has children, recurse through them
            if (subRecords.isNotEmpty()) {
                val subItems: ArrayList<WeeItem> = toWeeItems(subRecords, activity)
                subItems.forEach { subItem ->
                    if (subItem.dateDeleted != null) return@forEach
                    subItem.container = it
                    // && binds tighter than ||. A child is locked when its folder already has a
                    // locked parent, or when the folder's password is non-null and non-empty.
                    subItem.hasLockedParent = it.hasLockedParent || it.password != null && it.password != ""
                }
                it.contents.addAll(subItems.filter { newItem -> newItem.dateDeleted == null })
                attachChildren(it.contents, journalRecords, activity)
            }
        }
    }

    /**
     * Returns an item that has not been written to any realm. The text falls back to a string
     * resource. The colour falls back first to the stored key_last_folder_color and then to
     * #FEDF7A.
     */
    fun createFolder(context: Context,
                     parent: WeeItem?,
                     prompt: String?,
                     hexBg: String?,
                     password: String?): WeeItem {
        var text = prompt
        if (text == null) text = context.getString(R.string.wee_new_folder_text)
        val hexBgColor: String = hexBg ?:
                (context.getSharedPrefsV6().getString("key_last_folder_color", "#FEDF7A") ?: "#FEDF7A")
        val userId = getUserAccountId()
        // Here any non-null password on the parent counts as locked, even an empty one.
        val hasLockedParents = (parent?.password != null) || parent?.hasLockedParent ?: false
        return WeeItem(
            isFolder = true,
            container = parent,
            text = text,
            password = password,
            bgColor = hexBgColor,
            userId = userId,
            hasLockedParent = hasLockedParents
        )
    }

    /**
     * Converts journal records into items that have not been written to a realm. millisOrder
     * starts at the current time and grows by 1000 per record, so with the default
     * millisOrder-descending sort later records come first.
     */
    fun toWeeItems(records: ArrayList<NoteRecord>, activity: Activity): ArrayList<WeeItem> {
        val items = ArrayList<WeeItem>()
        val userId = getUserAccountId()
        var currentTimeMillis = System.currentTimeMillis()
        for (record in records) {
            val item = WeeItem()
            item._id = record.id
            item.userId = userId
            val millisCreated = record.millisCreated
            item.dateCreated = Date(millisCreated)
            val type = record.type
            item.isFolder = type == 1
            item.dateModified = Date(record.millisModified)
            item.font = record.font
            // The record keeps alpha as 0..255, the item as a percentage.
            item.alpha = (record.alpha / 255.0f * 100.0f).toInt()
            item.millisOrder = currentTimeMillis
            item.password = record.password
            val text = record.text
            item.text = text ?: ""
            item.textSize = record.textSize
            var penColor = "#000000"
            // An index outside the palette, or a colour with no hex form, leaves the text black.
            val textColorValue = LEGACY_COLOR_PALETTE.getOrNull(record.textColorIndex)
            val textColor = if (textColorValue != null) textColorValue.getHEXString() else null
            item.textColor = textColor ?: "#000000"
            // An alignment missing from the map becomes 0.
            item.textAlign = LEGACY_TEXT_ALIGN_MAP[record.textAlign] ?: 0
            val background = record.background
            // Backgrounds below 6 give theme 0, and higher values are kept as the theme. For
            // example, 3 becomes 0 and 8 stays 8.
            item.bgTheme = if (background < 6) 0 else background
            item.bgColor = if (type == 1) LEGACY_FOLDER_BG_COLOR_MAP.getOrDefault(background, "#FEDF7A")
                else LEGACY_NOTE_BG_COLOR_MAP.getOrDefault(background, "#FFD200")
            item.holder = record.holder
            item.angle = record.angle
            item.drawData = record.drawData
            item.penSize = record.penSize
            val penColorValue = LEGACY_COLOR_PALETTE.getOrNull(record.penColorIndex)
            if (penColorValue != null) {
                val hex = penColorValue.getHEXString()
                if (hex != null) {
                    penColor = hex
                }
            }
            item.penColor = penColor
            item.lastUsedTool = record.lastUsedTool
            val millisDeleted = record.millisDeleted
            // A value of zero or less means not deleted, and the same rule holds for reminders
            // below.
            item.dateDeleted = if (millisDeleted > 0L) Date(millisDeleted) else null
            val millisReminder = record.millisReminder
            item.dateReminder = if (millisReminder > 0L) Date(millisReminder) else null
            currentTimeMillis += 1000L
            items.add(item)
            // The reminder is compared with the time that has already been advanced. For the first
            // record it must be more than 1000 ms after the start to be scheduled.
            if (millisReminder > currentTimeMillis) {
                activity.scheduleNotification(Date(millisReminder), record.id.toHexString(), text, millisCreated)
            }
        }
        return items
    }

    /**
     * The lookup is limited to the current user's items. A string that is not valid ObjectId hex
     * makes the ObjectId constructor throw, unlike findItemById.
     */
    fun findItem(objectId: String?): WeeItem? {
        if (objectId != null) {
            val query = buildUserItemsQuery()
            if (query != null) {
                query.equalTo("_id", ObjectId(objectId))
                return query.findFirst()
            }
        }
        return null
    }

    /**
     * Returns the user's items at root that are not in the trash, in the chosen order. The results
     * load asynchronously and start out empty. It returns null when no realm is published.
     */
    fun queryItemsSorted(sortOption: Int): RealmResults<WeeItem>? {
        val result = buildUserItemsQuery()
        result?.isNull("container")
        result?.isNull("dateDeleted")
        applySort(sortOption, result)
        return result?.findAllAsync()
    }

    /**
     * The children are matched through the container link's _id, and trashed children are
     * excluded.
     */
    fun queryFolderChildren(folderId: ObjectId, sortOption: Int): RealmResults<WeeItem>? {
        val result = buildUserItemsQuery()
        result?.equalTo("container._id", folderId)
        result?.isNull("dateDeleted")
        applySort(sortOption, result)
        return result?.findAllAsync()
    }

    /**
     * A blank query returns the user's items with an angle of at least 1000. Otherwise the search
     * is a case-insensitive text match, newest first, over items that are neither locked nor under
     * a locked parent.
     */
    fun searchItems(query: String): RealmResults<WeeItem>? {
        val queryString = query.trim()
        if (queryString.isEmpty()) {
            val result = buildUserItemsQuery()
            if (result != null) {
                result.greaterThanOrEqualTo("angle", 1000)
                return result.findAllAsync()
            }
        } else {
            val result = buildUserItemsQuery()
            if (result != null) {
                // Only items that are not locked themselves or by a parent.
                result.beginGroup()
                result.isNull("password")
                result.or()
                result.equalTo("password", "")
                result.endGroup()
                result.equalTo("hasLockedParent", false)
                result.contains("text", queryString, Case.INSENSITIVE)
                result.sort("dateCreated", Sort.DESCENDING)
                return result.findAllAsync()
            }
        }
        return null
    }

    /**
     * Each call opens and closes its own instance of the changes realm. If that realm cannot be
     * opened, the change is not stored.
     */
    fun saveChange(mongoId: String, insertUpdate: ByteArray, changeType: Int, docType: Int) {
        val changesRealm = openChangesRealm()
        changesRealm?.executeTransaction(LocalChangeWriter(this, insertUpdate, changeType, docType, mongoId))
        changesRealm?.close()
    }

    /**
     * The sync user's id wins. mongoUser.accountId is used only when there is no sync user or its
     * id is null.
     */
    fun getUserAccountId(): String? {
        val user = getSyncUser()
        if (user != null) {
            val id = user.id
            if (id != null) {
                return id
            }
        }
        return mongoUser.accountId
    }

    /**
     * Every item query starts from here, so results are limited to the id returned by
     * getUserAccountId at the time of the call.
     */
    fun buildUserItemsQuery(): RealmQuery<WeeItem>? {
        val realm: Realm? = getLocalRealm()
        if (realm != null) {
            val result = realm.where(WeeItem::class.java)
            result.equalTo("userId", getUserAccountId())
            return result
        }
        return null
    }

    fun getLocalRealm(): Realm? {
        return getLocalRealmLiveData().value
    }

    fun getLocalRealmLiveData(): MutableLiveData<Realm> {
        return localRealmLiveData.value
    }

    fun getSyncStateLiveData(): MutableLiveData<Pair<Int, String?>> {
        return syncStateLiveData.value
    }

    /**
     * The sync user's profile email wins, and the stored login is the fallback.
     */
    fun getUserEmail(): String? {
        val email = getSyncUser()?.profile?.email
        if (email != null) {
            return email
        }
        return mongoUser.login
    }

    /**
     * Returns null only while appLiveData is empty. After init, it returns whatever currentUser()
     * gives.
     */
    fun getSyncUser(): User? {
        val realmApp = appLiveData.value.value
        if (realmApp != null) {
            return realmApp.currentUser()
        }
        return null
    }

    fun getAuthStateLiveData(): MutableLiveData<Pair<Int, String?>> {
        return authStateLiveData.value
    }

    /**
     * andThen receives false on each path except 403. In that case a SessionManager refresh is
     * started through DispatchingCallback kind 8, which receives andThen. A 401 ends the sync and
     * logs out. Any other code ends the sync with the message from getErrorMessage.
     */
    fun handleSyncError(errorCode: Int?, errorMessage: String?, isBackgroundThread: Boolean,
                        andThen: (Boolean) -> Unit) {
        if (errorCode == null) {
            // No error: drop the processed change and end the sync.
            if (errorMessage != null) deleteLocalChange(null, errorMessage)
            finishSync(null, isBackgroundThread)
            andThen(false)
        } else if (errorCode == 403) {
            // The session has to be renewed first.
            var sessionManager = SessionManager.instance
            if (sessionManager == null) {
                sessionManager = SessionManager()
            }
            SessionManager.instance = sessionManager
            sessionManager.refresh(DispatchingCallback(8, this, andThen))
        } else if (errorCode == 401) {
            finishSync(null, isBackgroundThread)
            logOut()
            andThen(false)
        } else {
            finishSync(errorCode.getErrorMessage(), isBackgroundThread)
            andThen(false)
        }
    }

    companion object {
        var instance: NoteSyncRepository? = null

        /**
         * A null query is ignored. An option outside the listed values falls back to millisOrder
         * descending, the same order that toWeeItems and moveItems produce.
         */
        fun applySort(sortOption: Int, query: RealmQuery<WeeItem>?) {
            when (sortOption) {
                VALUE_SORT_DATE_CRE_NEW_FIRST -> query?.sort("dateCreated", Sort.DESCENDING)
                VALUE_SORT_DATE_CRE_OLD_FIRST -> query?.sort("dateCreated", Sort.ASCENDING)
                VALUE_SORT_DATE_MOD_NEW_FIRST -> query?.sort("isFolder", Sort.DESCENDING, "dateModified", Sort.DESCENDING)
                VALUE_SORT_DATE_MOD_OLD_FIRST -> query?.sort("isFolder", Sort.DESCENDING, "dateModified", Sort.ASCENDING)
                VALUE_SORT_BG -> {
                    query?.sort("bgTheme", Sort.ASCENDING, "bgColor", Sort.DESCENDING)
                    query?.sort("isFolder", Sort.DESCENDING)
                    query?.sort("hasUserBG", Sort.ASCENDING)
                }
                VALUE_SORT_HOLDER -> query?.sort("isFolder", Sort.DESCENDING, "holder", Sort.ASCENDING)
                else -> query?.sort("millisOrder", Sort.DESCENDING)
            }
        }

        /**
         * A malformed id makes ObjectId throw, and that exception is caught here. Both that case
         * and a null realm give null.
         */
        fun findItemById(userRealm: Realm?, id: String): WeeItem? {
            try {
                val objectId = ObjectId(id)
                if (userRealm != null) {
                    return userRealm.where(WeeItem::class.java).equalTo("_id", objectId).findFirst()
                }
            } catch (_: Exception) {
            }
            return null
        }

        // Inserts the root folders; nested ones go through insertNestedFolders().
        fun insertFolders(userRealm: Realm?, foldersToInsert: List<MongoFolder>?): ArrayList<String>? {
            if (foldersToInsert != null && foldersToInsert.isNotEmpty()) {
                val mReceivedMongoIds = arrayListOf<String>()

                // Folders whose container is set.
                val nestedFoldersToInsert = arrayListOf<MongoFolder>()

                foldersToInsert.forEach nextFolder@{ folderToInsert ->
                    if (folderToInsert.container.isNullOrEmpty()) {
                        val newFolder = SyncUtils.folderToItem(folderToInsert, null)
                        userRealm?.insertOrUpdate(newFolder)
                        mReceivedMongoIds.add(folderToInsert._id)
                        return@nextFolder
                    }

                    nestedFoldersToInsert.add(folderToInsert)
                }

                if (nestedFoldersToInsert.isNotEmpty())
                    mReceivedMongoIds.addAll(insertNestedFolders(userRealm, nestedFoldersToInsert))

                return mReceivedMongoIds
            }
            return null
        }

        // Recursive insertion of more deeply nested folders.
        fun insertNestedFolders(userRealm: Realm?, failedFolderInserts: ArrayList<MongoFolder>): ArrayList<String> {
            val nestedOverFlowFolderInserts = arrayListOf<MongoFolder>()
            val mReceivedMongoIds = arrayListOf<String>()

            var insertedANestedFolder = false
            failedFolderInserts.forEach nextFolder@{ folderToInsert ->
                val containerObjectId = folderToInsert.getContainerObjectId()
                val thisNestedFolderParent: WeeItem? = if (userRealm != null) {
                    userRealm.where(WeeItem::class.java)
                        .equalTo("_id", containerObjectId).findFirst()
                } else null

                if (thisNestedFolderParent != null) {
                    val newFolder = SyncUtils.folderToItem(folderToInsert, thisNestedFolderParent)
                    newFolder.container = thisNestedFolderParent
                    // Adding to a managed parent's contents stores the new folder, so the next
                    // pass can find it as a parent.
                    thisNestedFolderParent.contents.add(newFolder)
                    insertedANestedFolder = true
                    mReceivedMongoIds.add(folderToInsert._id)
                    return@nextFolder
                }
                // The parent is not there yet, try again on the next level.
                nestedOverFlowFolderInserts.add(folderToInsert)
            }

            // If there were successful inserts this time around, recurse.
            if (insertedANestedFolder && nestedOverFlowFolderInserts.isNotEmpty())
                mReceivedMongoIds.addAll(insertNestedFolders(userRealm, nestedOverFlowFolderInserts))

            // Folders whose parent was never found are dropped.
            return mReceivedMongoIds
        }

        /**
         * Notes whose container is not found are stored at root instead, so every given note id is
         * returned, unlike insertNestedFolders. A null or empty list returns null.
         */
        fun insertNotes(userRealm: Realm?, notesToInsert: List<MongoNote>?): ArrayList<String>? {
            if (notesToInsert != null && notesToInsert.isNotEmpty()) {
                val mReceivedMongoIds = arrayListOf<String>()
                notesToInsert.forEach { noteToInsert ->
                    val noteContainerId = noteToInsert.getContainerObjectId()
                    val itemContainer: WeeItem? = if (userRealm != null) {
                        userRealm.where(WeeItem::class.java)
                            .equalTo("_id", noteContainerId).findFirst()
                    } else null
                    val newNote = SyncUtils.noteToItem(noteToInsert, itemContainer)
                    if (itemContainer != null) {
                        newNote.container = itemContainer
                        itemContainer.contents.add(newNote)
                    } else {
                        userRealm?.insertOrUpdate(newNote)
                    }
                    mReceivedMongoIds.add(noteToInsert._id)
                }
                return mReceivedMongoIds
            } else return null
        }

        // Attaches each item to its container; retries the missing ones while progress is made.
        fun attachToContainers(realm: Realm, pending: ArrayList<Pair<ObjectId, WeeItem>>): Int {
            if (pending.isEmpty()) {
                return 0
            }
            var attached = 0
            val notFound = ArrayList<Pair<ObjectId, WeeItem>>()
            for (entry in pending) {
                val container = realm.where(WeeItem::class.java)
                    .equalTo("_id", entry.first).findFirst()
                if (container == null) {
                    notFound.add(entry)
                    continue
                }
                val child = entry.second
                child.container = container
                container.contents.add(child)
                attached++
            }
            if (pending.size == notFound.size) {
                return attached
            }
            return attachToContainers(realm, notFound) + attached
        }

        /**
         * Copies the visible fields and keeps the source container reference. millisOrder is
         * lowered by 100, for example from 5000 to 4900. syncableOnly true leaves out the deletion
         * and reminder dates.
         */
        fun copyItem(item: WeeItem, newUserId: String?, syncableOnly: Boolean): WeeItem {
            val newItem = WeeItem(
                dateCreated = item.dateCreated,
                dateModified = item.dateModified,
                text = item.text,
                container = item.container,
                password = item.password,
                hasLockedParent = item.hasLockedParent,
                drawData = item.drawData,
                bgImageData = item.bgImageData,
                hasUserBG = item.hasUserBG,
                bgColor = item.bgColor,
                bgTheme = item.bgTheme,
                holder = item.holder,
                angle = item.angle,
                textSize = item.textSize,
                textColor = item.textColor,
                textAlign = item.textAlign,
                penSize = item.penSize,
                penColor = item.penColor,
                lastUsedTool = item.lastUsedTool,
                font = item.font,
                fontStyle = item.fontStyle,
                alpha = item.alpha,
                userId = newUserId,
                isFolder = item.isFolder,
                termination = item.termination
            )
            newItem.millisOrder = item.millisOrder - 100
            if (!syncableOnly) {
                newItem.dateDeleted = item.dateDeleted
                newItem.dateReminder = item.dateReminder
            }
            return newItem
        }

        /**
         * Copies depth-first. Each copy is stored before its children are built. The children then
         * get their source millisOrder back, so only the top copy carries the offset of -100.
         */
        fun copyChildren(item: WeeItem, newItem: WeeItem, userRealm: Realm?, syncableOnly: Boolean) {
            userRealm?.insertOrUpdate(newItem)
            item.contents.forEach { child ->
                val newChild = copyItem(child, newItem.userId, syncableOnly)
                // This overrides the 100 ms offset that copyItem applied to the child.
                newChild.millisOrder = child.millisOrder
                newChild.container = newItem
                newItem.contents.add(newChild)
                copyChildren(child, newChild, userRealm, syncableOnly)
            }
        }

        /**
         * With no realm given, the method opens the changes realm, deletes the match in its own
         * transaction and closes it. With a realm given, the caller must have a transaction open,
         * because deleteFromRealm outside one throws IllegalStateException, which is caught here.
         * An id with no match changes nothing.
         */
        fun deleteLocalChange(changesRealm: Realm?, id: String) {
            if (changesRealm == null) {
                val localRealm = openChangesRealm()
                val result = localRealm?.where(LocalChange::class.java)
                    ?.equalTo("docId", id)?.findFirst()
                if (result != null) {
                    localRealm!!.executeTransaction { result.deleteFromRealm() }
                }
                localRealm?.close()
            } else {
                changesRealm.where(LocalChange::class.java)
                    .equalTo("docId", id)
                    .findFirst()?.let { result ->
                        try {
                            result.deleteFromRealm()
                        } catch (ex: IllegalStateException) {
                            ex.message
                        }
                    }
            }
        }

        /**
         * Each call returns a new instance of the "mongo-changes" realm, which holds only the
         * ChangeModule classes. The caller has to close it. It returns null when the file cannot
         * be opened.
         */
        fun openChangesRealm(): Realm? {
            val configBuilder = RealmConfiguration.Builder()
            configBuilder.name("mongo-changes")
            configBuilder.allowWritesOnUiThread(true)
            configBuilder.allowQueriesOnUiThread(true)
            configBuilder.modules(ChangeModule())
            val config = configBuilder.build()
            return try {
                Realm.getInstance(config)
            } catch (e: RealmFileException) {
                e.message
                null
            }
        }

        /**
         * Opens the device-only "local-realm" with the BaseModule classes. The instance is
         * published and kept open, not closed by the caller. It returns null when the file cannot
         * be opened.
         */
        fun openLocalRealm(): Realm? {
            val configBuilder = RealmConfiguration.Builder()
            configBuilder.name("local-realm")
            configBuilder.modules(BaseModule())
            val config = configBuilder.build()
            return try {
                Realm.getInstance(config)
            } catch (e: RealmFileException) {
                e.message
                null
            }
        }
    }
}
