/*
 * Validates the typed email and password, then starts a RealmManager login with the progress
 * overlay shown; a validation error goes to the held label instead.
 */
package com.obbelix.widget.stickynotes

import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.utils.verifyCredentials
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Both fields and the label are fixed at construction and reused on every click.
 */
class AccountLoginClickListener(val emailField: EditText, val passwordField: EditText, val account: ActivityAccount, val messageView: TextView) : View.OnClickListener {

    override fun onClick(view: View) {
        val email = emailField.text.toString().trim()
        val pass = passwordField.text.toString().trim()
        val error = account.verifyCredentials(email, pass)
        // After a validation error nothing else runs, so afterLogin keeps its old value and no
        // login is sent.
        if (error != null) return account.showErrorMessage(messageView, error)
        account.afterLogin = true
        account.showProgress(true, account.getString(R.string.logging_in))
        // Only the email is lowercased; the password is sent as trimmed.
        RealmManager.get().login(email.lowercase(), pass)
    }
}
