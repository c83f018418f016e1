package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda1(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Each click forwards the view and this activity instance to ActivityAccount.lambda1.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda1(account, view)
    }
}
