package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda6(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda6 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda6(account, view)
    }
}
