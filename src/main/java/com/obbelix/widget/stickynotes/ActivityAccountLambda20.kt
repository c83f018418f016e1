package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda20(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda20 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda20(account, view)
    }
}
