/*
 * Runs one folder upload as a chain of FolderCallback steps that pass work on by kind. A session
 * step (kind 0 or 1) sends the update or post and gets back a step (kind 3 or 2) that receives the
 * request's status. An error step (kind 4 or any other) hands a failed status to the repository
 * along with a fresh session step: kind 4 retries as an update and any other kind as a post. The
 * folder's pending local change is removed only when a status is null.
 */
package app.sync

import com.obbelix.widget.stickynotes.data.models.MongoFolder

// kind 0/1: update/post the folder once a session is available; 2/3: drop the local change
// when the request succeeded; 4/other: handle the status of a failed update/post.
class FolderCallback : (Any?) -> Unit {
    private val repo: NoteSyncRepository
    private val folder: MongoFolder
    private val kind: Int

    constructor(repo: NoteSyncRepository, folder: MongoFolder, kind: Int) {
        this.kind = kind
        this.repo = repo
        this.folder = folder
    }

    constructor(folder: MongoFolder, repo: NoteSyncRepository, kind: Int) {
        this.kind = kind
        this.folder = folder
        this.repo = repo
    }

    /**
     * p1 is the Boolean session flag for kinds 0 and 1 and the Int? status from StatusCallback for
     * the rest; a null flag makes the Boolean cast throw.
     */
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                if (p1 as Boolean) {
                    SyncApi.updateFolder(this.folder, this.repo.mongoUser.sessionId!!, FolderCallback(this.repo, this.folder, 3))
                }
            }
            1 -> {
                if (p1 as Boolean) {
                    SyncApi.postFolder(this.folder, this.repo.mongoUser.sessionId!!, FolderCallback(this.repo, this.folder, 2))
                }
            }
            2 -> {
                // A non-null status, including 0 when the server was not reached, leaves the local
                // change stored and starts nothing further.
                if ((p1 as Int?) == null) {
                    NoteSyncRepository.deleteLocalChange(null, this.folder._id)
                }
            }
            3 -> {
                if ((p1 as Int?) == null) {
                    NoteSyncRepository.deleteLocalChange(null, this.folder._id)
                }
            }
            4 -> {
                val code = p1 as Int?
                if (code == null) {
                    NoteSyncRepository.deleteLocalChange(null, this.folder._id)
                } else {
                    this.repo.handleSyncError(code, this.folder._id, false, FolderCallback(this.folder, this.repo, 0))
                }
            }
            else -> this.repo.handleSyncError(p1 as Int?, this.folder._id, false, FolderCallback(this.folder, this.repo, 1))
        }
    }
}
