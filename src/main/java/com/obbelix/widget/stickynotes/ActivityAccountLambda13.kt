package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda13(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to ActivityAccount.lambda13 on this activity.
     */
    override fun onClick(view: View) {
        ActivityAccount.lambda13(account, view)
    }
}
