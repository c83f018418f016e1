package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda15(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda15 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda15(account, view)
    }
}
