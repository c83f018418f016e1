package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda11(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda11 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda11(account, view)
    }
}
