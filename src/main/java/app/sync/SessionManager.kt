/*
 * Answers every session renewal with status 401 through the callback, at once and on the caller's
 * thread; a shared instance is kept in the companion and is null until assigned.
 */
package app.sync

/**
 * Renews the sync session after a 403 (NoteSyncRepository.handleSyncError). The sync server's
 * endpoints (SyncEndpoints) offer no session renewal and the password is not stored, so the
 * session cannot be renewed here: refresh reports 401, which ends the sync and signs the user out
 * (DispatchingCallback kind 8), and the user signs in again.
 */
class SessionManager {
    fun refresh(callback: (Any?) -> Unit) {
        callback(401)
    }

    companion object {
        var instance: SessionManager? = null
    }
}
