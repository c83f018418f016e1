/*
 * Switches ActivityAccount to its create-account view (vAccCreate) through showView on any click
 * and ignores the clicked view.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountCreateClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on Create account on the sign-in view does.
     */
    override fun onClick(view: View) {
        account.showView(account.findViewById(R.id.vAccCreate))
    }
}
