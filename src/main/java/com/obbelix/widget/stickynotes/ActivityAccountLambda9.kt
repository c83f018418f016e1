package com.obbelix.widget.stickynotes

import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.utils.verifyCredentials
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Both fields and the label are fixed at construction and reused on every click.
 */
class ActivityAccountLambda9(val text: EditText, val text1: EditText, val account: ActivityAccount, val textView: TextView) : View.OnClickListener {

    override fun onClick(view: View) {
        val email = text.text.toString().trim()
        val pass = text1.text.toString().trim()
        val error = account.verifyCredentials(email, pass)
        if (error != null) return account.showErrorMessage(textView, error)
        account.afterLogin = true
        account.showProgress(true, account.getString(R.string.logging_in))
        RealmManager.get().login(email.lowercase(), pass)
    }
}
