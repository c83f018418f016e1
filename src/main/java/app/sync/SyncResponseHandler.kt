/*
 * Handles two-argument answers from SyncApi. Kind 0 takes a body and an Int? status and applies
 * the body only when the status is null. Any other kind takes a body and an error text, empties
 * the pending-changes store and the user store, and then either fills the user store from the
 * response or reports the failure and logs out. On each path, the user store's single transaction
 * ends in one commit or cancel before it is closed.
 */
package app.sync

import android.widget.Toast
import appcontext.AppContextHolder
import app.widget.helpers.SyncUtils
import com.obbelix.widget.stickynotes.data.models.SyncResponse

// kind 0 applies the response of a sync request; any other kind stores the data received after signing in.
class SyncResponseHandler(private val repo: NoteSyncRepository, private val kind: Int) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        val syncResponse = p1 as SyncResponse?
        when (kind) {
            0 -> {
                if ((p2 as Int?) == null) {
                    repo.applySyncResponse(syncResponse, false)
                }
            }
            else -> {
                val errorMessage = p2 as String?
                val changesRealm = NoteSyncRepository.openChangesRealm()
                if (changesRealm != null && !changesRealm.isEmpty) {
                    changesRealm.beginTransaction()
                    changesRealm.deleteAll()
                    changesRealm.commitTransaction()
                }
                val userRealm = SyncUtils.openRealm()
                // The transaction opens before the emptiness check, so the deleteAll and any
                // inserts happen in the same transaction.
                userRealm?.beginTransaction()
                // cleared records whether deleteAll was called here. The non-insert paths then commit
                // if it was, and cancel otherwise.
                val cleared = userRealm != null && !userRealm.isEmpty
                if (cleared) {
                    userRealm?.deleteAll()
                }
                if (errorMessage == null && syncResponse != null) {
                    val folders = syncResponse.foldersToInsert
                    val notes = syncResponse.notesToInsert
                    // Inserts run when at least one list has entries, and both helpers are still
                    // called, so an empty or null list is passed to its helper as is.
                    if (!folders.isNullOrEmpty() || !notes.isNullOrEmpty()) {
                        NoteSyncRepository.insertFolders(userRealm, folders)
                        NoteSyncRepository.insertNotes(userRealm, notes)
                        // After inserting, the commit runs whether or not cleared was set.
                        userRealm?.commitTransaction()
                        try {
                            userRealm?.close()
                        } catch (e: Exception) {
                        }
                    } else {
                        if (cleared) {
                            userRealm?.commitTransaction()
                        } else {
                            userRealm?.cancelTransaction()
                        }
                        try {
                            userRealm?.close()
                        } catch (e: Exception) {
                        }
                    }
                    return
                }
                if (cleared) {
                    userRealm?.commitTransaction()
                } else {
                    userRealm?.cancelTransaction()
                }
                try {
                    userRealm?.close()
                } catch (e: Exception) {
                }
                // This path is reached when an error text came back or the body was null; by now
                // the user store has already been emptied and closed.
                Toast.makeText(AppContextHolder.appContext, "Could not sign in. Please try again later.", Toast.LENGTH_SHORT).show()
                repo.logOut()
            }
        }
    }
}
