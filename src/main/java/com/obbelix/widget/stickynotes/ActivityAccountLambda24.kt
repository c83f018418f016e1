package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda24(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda24 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda24(account, view)
    }
}
