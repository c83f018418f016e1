package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda23(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda23 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda23(account, view)
    }
}
