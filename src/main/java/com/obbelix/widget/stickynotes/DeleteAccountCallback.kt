/*
 * Tells the user how an account deletion went with a short toast, using the supplied message on
 * failure, then always hides the progress indicator.
 */
package com.obbelix.widget.stickynotes

import android.widget.Toast

internal class DeleteAccountCallback(private val account: ActivityAccount) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        if(success)
            Toast.makeText(account, account.getString(R.string.acc_deleted_success), Toast.LENGTH_SHORT).show()
        else
            Toast.makeText(account, message, Toast.LENGTH_SHORT).show()

        account.showProgress(false)
    }
}
