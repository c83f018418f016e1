/*
 * Validates the email, password and confirmation, then starts a RealmManager registration behind
 * the progress overlay; a validation error goes to the held label.
 */
package com.obbelix.widget.stickynotes

import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.utils.verifyCredentials
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * The three fields and label are fixed at construction and reused on every click.
 */
class AccountRegisterClickListener(val emailField: EditText, val passwordField: EditText, val confirmField: EditText, val account: ActivityAccount, val messageView: TextView) : View.OnClickListener {

    override fun onClick(view: View) {
        val email = emailField.text.toString().trim()
        val pass = passwordField.text.toString().trim()
        // The confirmation is trimmed the same way as the password before all three go to
        // verifyCredentials.
        val error = account.verifyCredentials(email, pass, confirmField.text.toString().trim())
        if (error != null) return account.showErrorMessage(messageView, error)
        account.showProgress(true, account.getString(R.string.registering))
        // The email is lowercased before registering, and the password goes as trimmed, so
        // surrounding spaces are never part of it.
        RealmManager.get().registerUser(email.lowercase(), pass)
    }
}
