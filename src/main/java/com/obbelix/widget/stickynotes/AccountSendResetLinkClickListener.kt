/*
 * Reads the email from the reset view and validates it. With the progress overlay up, it asks
 * RealmManager to send a reset link, and ResetPasswordCallback gets the reply.
 */
package com.obbelix.widget.stickynotes

import android.view.View
import com.obbelix.widget.stickynotes.data.RealmManager
import android.widget.EditText
import com.obbelix.widget.stickynotes.utils.verifyEmail

class AccountSendResetLinkClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on Send reset link does.
     */
    override fun onClick(view: View) {
        val email = account.incResetPass.findViewById<EditText>(R.id.etEmail).text.toString().trim()
        val error = account.verifyEmail(email)
        // An invalid email is shown on the reset view's own tvMessage, and no request is made.
        if (error != null) return account.showErrorMessage(account.incResetPass.findViewById(R.id.tvMessage), error)
        account.showProgress(true, account.getString(R.string.sending_reset_link))
        RealmManager.get().resetPassword(email, ResetPasswordCallback(account))
    }
}
