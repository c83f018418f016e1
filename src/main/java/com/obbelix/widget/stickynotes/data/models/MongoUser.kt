/*
 * Keeps the signed-in account's login, session id and account id in memory and mirrors them in the
 * shared preferences from getSharedPrefsV6, so a new instance restores the last session. signIn
 * writes all three values and signOut clears them, ending the server session first when one
 * exists.
 */
package com.obbelix.widget.stickynotes.data.models

import appcontext.AppContextHolder.appContext
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import sync.ApiCallback
import app.sync.SyncApi

class MongoUser(var login: String? = null,
                 var accountId: String? = null,
                 var sessionId: String? = null) {

    /**
     * This runs after the constructor, so the stored values replace any constructor arguments, and
     * a missing key gives null.
     */
    init {
        val preferences = appContext.getSharedPrefsV6()
        login = preferences.getString("jdsiuhre98erfj93jwjfijwe98", null)
        sessionId = preferences.getString("lmadcboerkpeow6tr543049oseughfdf", null)
        accountId = preferences.getString("lksd98j4358yivn9dfy03ikfp3wjf8fsd", null)
    }

    /**
     * The fields are set before the preference write, and apply() saves to disk in the background,
     * so the new values can be read at once.
     */
    fun signIn(login: String, sessionId: String, accountId: String) {
        this.login = login
        this.sessionId = sessionId
        this.accountId = accountId

        appContext.getSharedPrefsV6().edit()
            .putString("jdsiuhre98erfj93jwjfijwe98", login)
            .putString("lmadcboerkpeow6tr543049oseughfdf", sessionId)
            .putString("lksd98j4358yivn9dfy03ikfp3wjf8fsd", accountId)
            .apply()
    }


    fun signOut() {
        // The logout call is queued without waiting for its result, so local sign-out goes ahead
        // even if the request fails.
        sessionId?.let { SyncApi.api.logout(it).enqueue(ApiCallback(0)) }
        appContext.getSharedPrefsV6().edit()
            .remove("jdsiuhre98erfj93jwjfijwe98")
            .remove("lmadcboerkpeow6tr543049oseughfdf")
            .remove("lksd98j4358yivn9dfy03ikfp3wjf8fsd")
            .apply()

        login = null
        sessionId = null
        accountId = null
    }
}
