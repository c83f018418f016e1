package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda19(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda19 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda19(account, view)
    }
}
