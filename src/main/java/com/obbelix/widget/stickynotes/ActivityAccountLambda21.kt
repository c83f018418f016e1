package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda21(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda21 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda21(account, view)
    }
}
