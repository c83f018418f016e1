/*
 * Resumes a sync request after an attempt to renew the session. If renewal succeeded, it resends
 * the request with the repository's current session and passes the response body to
 * applySyncResponse. Otherwise it ends the sync with the message for the original status.
 */
package app.sync

import app.widget.helpers.getErrorMessage
import com.obbelix.widget.stickynotes.data.models.SyncRequest

class SyncRequestCallback(private val syncRequest: SyncRequest, private val repo: NoteSyncRepository, private val status: Int?, private val isBackgroundThread: Boolean) : (Any?) -> Unit {
    override fun invoke(sessionRenewed: Any?) {
        if (sessionRenewed as Boolean) {
            SyncApi
                .sendSyncRequest(this.syncRequest, this.repo.mongoUser.sessionId!!) {
                        syncResponse,
                        errorCode
                    -> repo.applySyncResponse(syncResponse, isBackgroundThread) }
        } else {
            this.repo.finishSync(status.getErrorMessage(), isBackgroundThread)
        }
    }
}
