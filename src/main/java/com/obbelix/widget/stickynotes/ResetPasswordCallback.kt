/*
 * Hides progress after a password reset request, then shows the confirmation view on success, or
 * writes the error into the reset form's message view, falling back to a generic unknown-error
 * text when the message is null.
 */
package com.obbelix.widget.stickynotes

import android.widget.TextView

internal class ResetPasswordCallback(private val account: ActivityAccount) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        account.showProgress(false)

        if(success)
            account.showView(account.incResetSent)
        else
        {
            val tvMessage = account.incResetPass.findViewById<TextView>(R.id.tvMessage)

            account.showErrorMessage(tvMessage, message ?: account.getString(R.string.unknown_error))
        }
    }

}
