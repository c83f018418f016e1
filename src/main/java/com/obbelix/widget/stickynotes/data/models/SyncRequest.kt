/*
 * Collects the session, the account and the local note and folder changes sent in one sync call,
 * plus the ids the client asks the server to send.
 */
package com.obbelix.widget.stickynotes.data.models

data class SyncRequest(var sessionId: String? = null,
                       var accountId: String? = null,
                       var noteUpdates: List<MongoNote>? = null,
                       var folderUpdates: List<MongoFolder>? = null,
                       var noteInserts: List<MongoNote>? = null,
                       var folderInserts: List<MongoFolder>? = null,
                       var noteIdsToGet: List<String>? = null,
                       var folderIdsToGet: List<String>? = null) {

    /**
     * Returns false only when both id lists are null or empty, so a single requested note or
     * folder id makes it true.
     */
    fun hasIdsToGet(): Boolean {
        if (noteIdsToGet.isNullOrEmpty() && folderIdsToGet.isNullOrEmpty()) return false
        return true
    }
}
