package com.obbelix.widget.stickynotes.data

import c2.m_2
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obbelix.widget.stickynotes.data.models.ServerChange
import app.widget.helpers.SyncUtils
import helpers.getDefaultPrefs
import app.sync.SyncApi
import sync.SyncCallback

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        message.data.toString()

        message.data["change"]?.let { json ->
            val change = m_2().b(ServerChange::class.java, json) as ServerChange?
            val realm = SyncUtils.openRealm()
            realm?.beginTransaction()

            // Commit only when an id comes back; otherwise the transaction is cancelled so nothing
            // partial is written.
            val appliedId = SyncUtils.applyServerChange(change!!, realm)

            if (appliedId != null) {
                realm?.commitTransaction()

                // Runs only after commit; the stored value passed may be null here, unlike the
                // postNotes calls below, which skip on null.
                SyncApi.sendDeletions(
                    getDefaultPrefs().getString(
                        "lmadcboerkpeow6tr543049oseughfdf",
                        null
                    ),
                    listOf(appliedId)
                )
            } else {
                realm?.cancelTransaction()
            }

            realm?.close()
        }

        // changeId takes precedence; changesAvailable is checked only without it and posts an
        // empty id list with callback code 1.
        val changeId = message.data["changeId"]
        if (changeId != null) {
            getDefaultPrefs().getString("lmadcboerkpeow6tr543049oseughfdf", null)?.let {
                SyncApi.postNotes(listOf(changeId), it, SyncCallback(this, 0))
            }
        } else if (message.data["changesAvailable"] != null) {
            getDefaultPrefs().getString("lmadcboerkpeow6tr543049oseughfdf", null)?.let {
                SyncApi.postNotes(emptyList(), it, SyncCallback(this, 1))
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val editor = getDefaultPrefs().edit()
        // MongoAccount reads this key for its default pushToken.
        editor.putString("okaodurfhdsjmpwoi03grybpkfalkdjwe6dt", token)
        editor.apply()
    }

    companion object {

        const val DEFAULT_CODE = 0
    }
}
