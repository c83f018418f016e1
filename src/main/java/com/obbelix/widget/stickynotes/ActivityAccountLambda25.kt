package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda25(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda25 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda25(account, view)
    }
}
