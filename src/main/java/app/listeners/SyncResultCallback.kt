/*
 * Handles two kinds of server reply: the security question fetched for a password reset, and the
 * list of notes the server reports as processed. In the second case, matched items without a
 * container are written straight to the realm, and items inside a folder are passed to
 * NoteSyncRepository.attachToContainers. All of this happens in one transaction, which is
 * committed or cancelled depending on the stored count before the status handler receives that
 * count.
 */
package app.listeners

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.SyncResponse
import com.obbelix.widget.stickynotes.data.WeeItem
import io.realm.Realm
import org.bson.types.ObjectId

/**
 * 0: shows the received security question
 * other: stores the items whose upload the server confirmed
 */
class SyncResultCallback(
    val context: Any?,
    val resource: Any?,
    val items: Any?,
    val repository: Any?,
    val kind: Int
) : (Any?, Any?) -> Unit {
    override fun invoke(message: Any?, throwable: Any?) {
        when (kind) {
            0 -> {
                message as String?
                throwable as String?
                val activity = context as ActivityOnboarding
                // In this branch items is the view, resource is the progress bar and repository is
                // the error TextView.
                activity.setProgressOnUi(items as View, resource as ProgressBar, false)
                // A null error string means success: message fills the question field of the
                // security-question panel, which is then shown.
                if (throwable == null) {
                    val panel = activity.incSecq
                    panel.findViewById<TextView>(R.id.reset_password_question).text = message
                    val question = activity.incSecq
                    activity.switchPanel(question)
                } else {
                    activity.setTextOnUi(repository as TextView, throwable)
                }
            }
            else -> {
                val syncResponse: SyncResponse? = message as SyncResponse?
                val syncedChangeCount = throwable as Int?
                val statusHandler = context as RestoreStatusHandler
                val idsProcessed = syncResponse?.localChangesDocIdsProcessed
                // A missing response or id list reports 0 to the status handler and opens no
                // transaction.
                if (syncResponse == null || idsProcessed == null) {
                    statusHandler.invoke(0)
                } else {
                    val realm = resource as Realm
                    realm.beginTransaction()
                    var outOfOrderItemCount = 0
                    val unprocessedIds = ArrayList<Pair<ObjectId, WeeItem>>()
                    val syncRepository = repository as NoteSyncRepository
                    idsProcessed.forEach {
                        // Each processed id string is parsed with ObjectId, which throws on a
                        // string that is not a valid id. Ids with no matching item are skipped.
                        val item = (items as List<WeeItem>).firstOrNull { weeItem ->
                            weeItem._id == ObjectId(it)
                        }
                        if (item != null) {
                            val copy = NoteSyncRepository.copyItem(item, syncRepository.mongoUser.accountId, false)
                            // The copy keeps the original item's id rather than whatever id
                            // copyItem gives it.
                            copy._id = item._id

                            if (item.container == null) {
                                realm.insertOrUpdate(copy)
                                outOfOrderItemCount++
                            } else {
                                // if the item has a parent containing folder, add it later
                                item.container!!.run {
                                    // Inside run, _id is the container's id, so each queued pair
                                    // holds the parent folder id and the item copy.
                                    unprocessedIds.add(Pair(_id, copy))
                                }
                            }
                        }
                    }
                    outOfOrderItemCount += NoteSyncRepository.attachToContainers(realm, unprocessedIds)
                    // Example: two matched items, one loose and one in a folder, give 1 plus
                    // whatever attachToContainers returns. A total of 0 cancels the transaction,
                    // so nothing is written.
                    if (outOfOrderItemCount > 0) {
                        realm.commitTransaction()
                    } else {
                        realm.cancelTransaction()
                    }
                    statusHandler.invoke(outOfOrderItemCount)
                }
            }
        }
    }

}
