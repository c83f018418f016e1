package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda12(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda12 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda12(account, view)
    }
}
