package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda10(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda10 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda10(account, view)
    }
}
