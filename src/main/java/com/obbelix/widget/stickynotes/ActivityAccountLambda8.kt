package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda8(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda8 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda8(account, view)
    }
}
