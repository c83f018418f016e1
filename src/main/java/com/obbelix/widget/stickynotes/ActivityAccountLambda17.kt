package com.obbelix.widget.stickynotes

import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * The three fields and label are fixed at construction and reused on every click.
 */
class ActivityAccountLambda17(val text: EditText, val text1: EditText, val text2: EditText, val account: ActivityAccount, val textView: TextView) : View.OnClickListener {

    override fun onClick(view: View) {
        ActivityAccount.lambda17(text, text1, text2, account, textView, view)
    }
}
