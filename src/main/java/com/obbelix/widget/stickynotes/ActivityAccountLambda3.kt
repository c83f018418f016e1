package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda3(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda3 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda3(account, view)
    }
}
