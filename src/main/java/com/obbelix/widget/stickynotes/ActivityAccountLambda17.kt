package com.obbelix.widget.stickynotes

import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.utils.verifyCredentials
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * The three fields and label are fixed at construction and reused on every click.
 */
class ActivityAccountLambda17(val text: EditText, val text1: EditText, val text2: EditText, val account: ActivityAccount, val textView: TextView) : View.OnClickListener {

    override fun onClick(view: View) {
        val email = text.text.toString().trim()
        val pass = text1.text.toString().trim()
        val error = account.verifyCredentials(email, pass, text2.text.toString().trim())
        if (error != null) return account.showErrorMessage(textView, error)
        account.showProgress(true, account.getString(R.string.registering))
        RealmManager.get().registerUser(email.lowercase(), pass)
    }
}
