/*
 * Turns the outcome of one server call into a NoteSyncRepository step: end and apply, retry
 * through error handling, or end with an error message. The instance is itself the completion
 * function and is invoked once per answer.
 */
package app.sync

import app.widget.helpers.getErrorMessage
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.data.models.SyncResponse

/**
 * Answer to a sync request (error as a status code) or to a fetch (error as a message). A success
 * ends the sync before the response is applied, so a follow-up request started by
 * applySyncResponse keeps its state 1. A failed status goes through handleSyncError, which retries
 * [syncRequest] after a session renewal.
 */
// kind 0 answers a sync request or a fetch, 1 a follow-up request; both are handled alike.
class SyncResponseCallback(
    private val kind: Int,
    private val repo: NoteSyncRepository,
    private val isBackgroundThread: Boolean,
    private val syncRequest: SyncRequest? = null
) : (SyncResponse?, Any?) -> Unit {
    override fun invoke(response: SyncResponse?, error: Any?) {
        if (error == null) {
            repo.finishSync(null, isBackgroundThread)
            repo.applySyncResponse(response, isBackgroundThread)
        } else if (error is Int && syncRequest != null) {
            repo.handleSyncError(error, null, isBackgroundThread,
                SyncRequestCallback(syncRequest, repo, error, isBackgroundThread))
        } else {
            // A status code becomes text through getErrorMessage; a message string passes through
            // unchanged.
            repo.finishSync(if (error is Int) error.getErrorMessage() else error as String?, isBackgroundThread)
        }
    }
}
