package app.sync

import android.widget.Toast
import app.core.appContext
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
                val global = NoteSyncRepository.getSyncRealm()
                if (global != null && !global.i0()) {
                    global.a()
                    global.A()
                    global.z()
                }
                val local = SyncUtils.getRealm()
                local?.a()
                // began records whether A was called here. The non-insert paths then end with z if
                // it was, and with c otherwise.
                val began = local != null && !local.i0()
                if (began) {
                    local?.A()
                }
                if (errorMessage == null && syncResponse != null) {
                    val folders = syncResponse.foldersToInsert
                    val notes = syncResponse.notesToInsert
                    // Null or empty lists with no error still count as success and return without
                    // logging out.
                    if (!folders.isNullOrEmpty() || !notes.isNullOrEmpty()) {
                        NoteSyncRepository.insertFolders(local, folders)
                        NoteSyncRepository.insertNotes(local, notes)
                        // After inserting, z runs whether or not began was set.
                        local?.z()
                        try {
                            local?.close()
                        } catch (e: Exception) {
                        }
                    } else {
                        if (began) {
                            local?.z()
                        } else {
                            local?.c()
                        }
                        try {
                            local?.close()
                        } catch (e: Exception) {
                        }
                    }
                    return
                }
                if (began) {
                    local?.z()
                } else {
                    local?.c()
                }
                try {
                    local?.close()
                } catch (e: Exception) {
                }
                // This is reached when an error message arrived or the response was null.
                Toast.makeText(appContext, "Could not sign in. Please try again later.", Toast.LENGTH_SHORT).show()
                repo.logOut()
            }
        }
    }
}
