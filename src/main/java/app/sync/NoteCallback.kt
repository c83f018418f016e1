/*
 * Runs one note upload as a chain of NoteCallback steps that pass work on by kind. A session step
 * (kind 0 or 1) posts or updates the note and gets back a step (kind 2 or 3) that receives the
 * request's status. An error step (kind 4 or any other) hands a failed status to the repository
 * along with a fresh session step: kind 4 retries as an update and any other kind as a post. The
 * note's pending local change is removed only when a status is null.
 */
package app.sync

import com.obbelix.widget.stickynotes.data.models.MongoNote

// kind 0/1: post/update the note once a session is available; 2/3: drop the local change
// when the request succeeded; 4/other: handle the status of a failed update/post.
class NoteCallback : (Any?) -> Unit {
    private val repo: NoteSyncRepository
    private val note: MongoNote
    private val kind: Int

    constructor(repo: NoteSyncRepository, note: MongoNote, kind: Int) {
        this.kind = kind
        this.repo = repo
        this.note = note
    }

    constructor(note: MongoNote, repo: NoteSyncRepository, kind: Int) {
        this.kind = kind
        this.note = note
        this.repo = repo
    }

    /**
     * p1 is the Boolean session flag for kinds 0 and 1 and the Int? status from StatusCallback for
     * the rest. sessionId!! throws if the flag is true but no session is held.
     */
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                if (p1 as Boolean) {
                    SyncApi.postNote(this.note, this.repo.mongoUser.sessionId!!, NoteCallback(this.repo, this.note, 2))
                }
            }
            1 -> {
                if (p1 as Boolean) {
                    SyncApi.updateNote(this.note, this.repo.mongoUser.sessionId!!, NoteCallback(this.repo, this.note, 3))
                }
            }
            2 -> {
                if ((p1 as Int?) == null) {
                    NoteSyncRepository.deleteLocalChange(null, this.note._id)
                }
            }
            3 -> {
                if ((p1 as Int?) == null) {
                    NoteSyncRepository.deleteLocalChange(null, this.note._id)
                }
            }
            4 -> {
                val code = p1 as Int?
                if (code == null) {
                    NoteSyncRepository.deleteLocalChange(null, this.note._id)
                } else {
                    this.repo.handleSyncError(code, this.note._id, false, NoteCallback(this.note, this.repo, 1))
                }
            }
            else -> this.repo.handleSyncError(p1 as Int?, this.note._id, false, NoteCallback(this.note, this.repo, 0))
        }
    }
}
