package app.sync

import app.widget.helpers.getErrorMessage
import com.obbelix.widget.stickynotes.data.models.SyncRequest

class SyncRequestCallback(private val syncRequest: SyncRequest, private val repo: NoteSyncRepository, private val status: Int?, private val retry: Boolean) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        if (p1 as Boolean) {
            SyncApi
                .sendSyncRequest(this.syncRequest, this.repo.mongoUser.sessionId!!) {
                        syncResponse,
                        errorCode
                    -> repo.applySyncResponse(syncResponse, retry) }
        } else {
            this.repo.finishSync(status.getErrorMessage(), retry)
        }
    }
}
