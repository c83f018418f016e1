package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda2(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda2 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda2(account, view)
    }
}
