/*
 * Watches realm query results and acts once they arrive, with kind choosing the job. Kind 0 waits
 * for the first result of items and, if it holds any entries, starts an async query of all
 * WeeItems in the local realm. It attaches a kind 1 listener to that query and passes the first
 * results in the activity slot. Kind 1 then reports, through the DispatchingCallback, which of
 * those first results are missing locally. The remaining kind tracks the stored user record: it
 * creates the record, or switches to the local realm when the record is deleted.
 */
package app.listeners

import app.sync.NoteSyncRepository
import app.ui.callbacks.DispatchingCallback
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.data.models.WeeUser
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.realm.mongodb.User

/**
 * Kind:
 * 0: on the first result of [items], hands all local WeeItems to a listener of kind 1
 * 1: passes on the items of [activity] whose ids are missing from [items]
 * other: stores the user in a new realm, or falls back to the local realm once the user is deleted
 */
class WeeItemSyncListener(
    val items: Any?,
    val callback: Any?,
    val activity: Any?,
    val kind: Int
) :
    OrderedRealmCollectionChangeListener<Any?> {
    override fun onChange(results: Any?, changeSet: OrderedCollectionChangeSet?) {
        when (kind) {
            0 -> {
                // Only the INITIAL state is acted on, and all listeners are removed right away, so
                // later changes to these results never reach this branch again.
                if (changeSet!!.state == OrderedCollectionChangeSet.State.INITIAL) {
                    val onResult = callback as DispatchingCallback
                    items as RealmResults<WeeItem>
                    items.removeAllChangeListeners()
                    if (items.isEmpty()) {
                        // An empty first result reports null, the same as when no local realm is
                        // available.
                        onResult.invoke(null)
                    } else {
                        val repository = (activity as ActivityOnboarding).accountManager
                        val realm = repository?.getLocalRealm()
                        val newLocalItems = realm?.where(WeeItem::class.java)?.findAllAsync()
                        if (newLocalItems == null) {
                            onResult.invoke(null)
                        } else {
                            val newLocalItemsListener = WeeItemSyncListener(newLocalItems, onResult, items, 1)
                            newLocalItems.addChangeListener(newLocalItemsListener as OrderedRealmCollectionChangeListener<RealmResults<WeeItem>>)
                        }
                    }

                }
            }
            1 -> {
                if (changeSet!!.state == OrderedCollectionChangeSet.State.INITIAL) {
                    val onResult = callback as DispatchingCallback
                    items as RealmResults<WeeItem>
                    items.removeAllChangeListeners()
                    if (items.isEmpty()) {
                        // With no local items, every item of the first results is reported.
                        onResult.invoke((activity as RealmResults<WeeItem>).toList())
                    } else {
                        activity as RealmResults<WeeItem>
                        // Example: ids a and b here and a, c and d in activity report items c and
                        // d. When every item is found here, null is sent instead of an empty list.
                        val remoteIds =
                            items.map { it._id }
                        val unsyncedItems = ArrayList<WeeItem>()
                        activity.forEach {
                            if (!remoteIds.contains(it._id)) {
                                unsyncedItems.add(it)
                            }
                        }
                        if (unsyncedItems.isEmpty()) {
                            onResult.invoke(null)
                        } else {
                            onResult.invoke(unsyncedItems)
                        }
                    }
                }
            }
            else -> {
                callback as User
                results as RealmResults<*>
                when (changeSet!!.state) {
                    OrderedCollectionChangeSet.State.INITIAL -> {
                        // No user stored yet: add one with the id of the logged-in user.
                        if (results.size == 0 && results.isEmpty()) {
                            val realm = items as Realm
                            realm.beginTransaction()
                            try {
                                // The insert and commit run inside try, so a failure cancels the
                                // open transaction instead of leaving it open.
                                val user = WeeUser(callback.id)
                                realm.insert(user)
                                realm.commitTransaction()
                            } catch (e: Exception) {
                                realm.cancelTransaction()
                                e.printStackTrace()
                            }
                        }
                    }
                    OrderedCollectionChangeSet.State.UPDATE -> {
                        // Check if user is deleted
                        if (changeSet.deletions.isNotEmpty()) {
                            // Any deletion in the watched user results is treated as the user
                            // being removed.
                            val repository = activity as NoteSyncRepository
                            repository.results?.removeAllChangeListeners()
                            // The sync user is logged out asynchronously with an empty callback,
                            // so the code below does not wait for the logout to finish.
                            repository.getSyncUser()?.logOutAsync { }
                            // Open the local only realm, as the user is deleted.
                            val localRealm = NoteSyncRepository.openLocalRealm()
                            if (localRealm != null) {
                                // The realm returned by getLocalRealm is saved in replacedRealm
                                // before the live data is given the newly opened local realm. If
                                // that realm cannot be opened, none of this state changes.
                                repository.signedOut = true
                                repository.replacedRealm = repository.getLocalRealm()
                                repository.getLocalRealmLiveData().value = localRealm
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
