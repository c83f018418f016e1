/*
 * Carries the server's answer to a sync: notes and folders to insert or update, ids to upload, and
 * the local change ids already handled.
 */
package com.obbelix.widget.stickynotes.data.models

data class SyncResponse(var notesToInsert: List<MongoNote>?,
                        var notesToUpdate: List<MongoNote>?,
                        var foldersToInsert: List<MongoFolder>?,
                        var foldersToUpdate: List<MongoFolder>?,
                        var noteIdsToUpload: List<String>?,
                        var folderIdsToUpload: List<String>?,
                        var localChangesDocIdsProcessed: List<String>?) {

    /**
     * Returns true as soon as either upload list has an entry; null and empty lists both count as
     * nothing to upload.
     */
    fun hasIdsToUpload(): Boolean {
        if (noteIdsToUpload.isNullOrEmpty() && folderIdsToUpload.isNullOrEmpty()) return false
        return true
    }
}
