/*
 * Account payload whose pushToken defaults to the token saved by onNewToken, read at construction.
 * This needs AppContextHolder.appContext set first, as MyApplication.onCreate does.
 */
package com.obbelix.widget.stickynotes.data.models

import appcontext.AppContextHolder
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6

data class MongoAccount(
        val login: String? = null,
        val pass: String? = null,
        val transId: String? = null,
        val purchaseToken: String? = null,
        val plf: String = "android",
        val pushToken: String? = AppContextHolder.appContext.getSharedPrefsV6()
            .getString("okaodurfhdsjmpwoi03grybpkfalkdjwe6dt", null),
        val secq: String? = null,
        val seca: String? = null,
        val id: String? = null,
)
