package com.obbelix.widget.stickynotes

import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Both fields and the label are fixed at construction and reused on every click.
 */
class ActivityAccountLambda9(val text: EditText, val text1: EditText, val account: ActivityAccount, val textView: TextView) : View.OnClickListener {

    override fun onClick(view: View) {
        ActivityAccount.lambda9(text, text1, account, textView, view)
    }
}
