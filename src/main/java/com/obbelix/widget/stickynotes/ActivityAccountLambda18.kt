package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda18(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda18 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda18(account, view)
    }
}
