package com.obbelix.widget.stickynotes

import android.view.View

class ActivityAccountLambda22(val account: ActivityAccount) : View.OnLongClickListener {

    /**
     * The result of lambda22 is returned; true consumes the long press.
     */
    override fun onLongClick(view: View): Boolean {
        return ActivityAccount.lambda22(account, view)
    }
}
