/*
 * Handles push messages and token refreshes. A "change" payload is parsed into a ServerChange and
 * applied to a Realm inside one transaction, which is committed only when the apply step returns
 * an id; that id is then passed to SyncApi.sendDeletions. Next, a "changeId" key posts that single
 * id with callback code 0, or else a "changesAvailable" key posts an empty list with code 1.
 * Posting happens only when the stored preference string exists.
 */
package com.obbelix.widget.stickynotes.data

import com.google.gson.Gson
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obbelix.widget.stickynotes.data.models.ServerChange
import app.widget.helpers.SyncUtils
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import app.sync.NoteSyncRepository
import app.sync.SyncApi
import app.sync.SyncResponseCallback

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        message.data["change"]?.let { json ->
            val change = Gson().fromJson(json, ServerChange::class.java)
            val realm = SyncUtils.openRealm()
            // The transaction opens before applying, so a change that yields no id is rolled back
            // entirely; with a null realm every call here is skipped.
            realm?.beginTransaction()

            val appliedId = SyncUtils.applyServerChange(change!!, realm)

            if (appliedId != null) {
                realm?.commitTransaction()

                SyncApi.sendDeletions(
                    getSharedPrefsV6().getString(
                        "lmadcboerkpeow6tr543049oseughfdf",
                        null
                    ),
                    listOf(appliedId)
                )
            } else {
                realm?.cancelTransaction()
            }

            // Runs after either commit or cancel, so the realm is closed on both paths.
            realm?.close()
        }

        val changeId = message.data["changeId"]
        // "changeId" takes precedence, so "changesAvailable" is checked only when it is absent.
        if (changeId != null) {
            getSharedPrefsV6().getString("lmadcboerkpeow6tr543049oseughfdf", null)?.let {
                SyncApi.postNotes(listOf(changeId), it, SyncResponseCallback(0, syncRepository(), true))
            }
        } else if (message.data["changesAvailable"] != null) {
            getSharedPrefsV6().getString("lmadcboerkpeow6tr543049oseughfdf", null)?.let {
                SyncApi.postNotes(emptyList(), it, SyncResponseCallback(1, syncRepository(), true))
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val editor = getSharedPrefsV6().edit()
        // MongoAccount reads this key as its default pushToken.
        editor.putString("okaodurfhdsjmpwoi03grybpkfalkdjwe6dt", token)
        editor.apply()
    }

    // The shared repository applies the fetched changes, created and stored if none exists yet.
    private fun syncRepository(): NoteSyncRepository {
        val repo = NoteSyncRepository.instance ?: NoteSyncRepository()
        NoteSyncRepository.instance = repo
        return repo
    }

    companion object {

        const val DEFAULT_CODE = 0
    }
}
