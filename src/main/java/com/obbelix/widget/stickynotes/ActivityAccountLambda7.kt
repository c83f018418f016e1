package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda7(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda7 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda7(account, view)
    }
}
