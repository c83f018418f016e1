/*
 * Shows the password-reset view that ActivityAccount keeps in incResetPass on any click, and
 * ignores the clicked view.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountForgotPasswordClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on the password question mark does.
     */
    override fun onClick(view: View) {
        account.showView(account.incResetPass)
    }
}
