package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda16(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda16 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda16(account, view)
    }
}
