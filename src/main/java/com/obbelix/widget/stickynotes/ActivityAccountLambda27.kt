package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda27(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda27 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda27(account, view)
    }
}
