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
                // A non-null error code drops the response without calling back into the
                // repository.
                if ((p2 as Int?) == null) {
                    repo.applySyncResponse(syncResponse, false)
                }
            }
            else -> {
                val errorMessage = p2 as String?
                val global = NoteSyncRepository.openChangesRealm()
                if (global != null && !global.isEmpty) {
                    global.beginTransaction()
                    global.deleteAll()
                    global.commitTransaction()
                }
                val local = SyncUtils.openRealm()
                local?.beginTransaction()
                // began records whether deleteAll was called here. The non-insert paths then commit
                // if it was, and cancel otherwise.
                val began = local != null && !local.isEmpty
                if (began) {
                    local?.deleteAll()
                }
                if (errorMessage == null && syncResponse != null) {
                    val folders = syncResponse.foldersToInsert
                    val notes = syncResponse.notesToInsert
                    // Null or empty lists with no error still count as success and return without
                    // logging out.
                    if (!folders.isNullOrEmpty() || !notes.isNullOrEmpty()) {
                        NoteSyncRepository.insertFolders(local, folders)
                        NoteSyncRepository.insertNotes(local, notes)
                        // After inserting, the commit runs whether or not began was set.
                        local?.commitTransaction()
                        try {
                            local?.close()
                        } catch (e: Exception) {
                        }
                    } else {
                        if (began) {
                            local?.commitTransaction()
                        } else {
                            local?.cancelTransaction()
                        }
                        try {
                            local?.close()
                        } catch (e: Exception) {
                        }
                    }
                    return
                }
                if (began) {
                    local?.commitTransaction()
                } else {
                    local?.cancelTransaction()
                }
                try {
                    local?.close()
                } catch (e: Exception) {
                }
                // This is reached when an error message arrived or the response was null.
                Toast.makeText(AppContextHolder.appContext, "Could not sign in. Please try again later.", Toast.LENGTH_SHORT).show()
                repo.logOut()
            }
        }
    }
}
