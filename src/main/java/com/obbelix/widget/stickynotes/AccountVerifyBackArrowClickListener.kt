/*
 * Returns ActivityAccount to its sign-in view (vAccSignIn) on any click, the same target as the
 * verify view's back button.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountVerifyBackArrowClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on the verify view's back arrow does.
     */
    override fun onClick(view: View) {
        account.showView(account.findViewById(R.id.vAccSignIn))
    }
}
