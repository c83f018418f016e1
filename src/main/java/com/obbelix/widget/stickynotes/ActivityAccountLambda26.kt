package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda26(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda26 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda26(account, view)
    }
}
