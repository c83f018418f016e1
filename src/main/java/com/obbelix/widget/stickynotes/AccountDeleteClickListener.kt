/*
 * Switches ActivityAccount to its delete-account view (vAccDelete) through showView on any click
 * and ignores the clicked view.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountDeleteClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on Delete account on the details view does.
     */
    override fun onClick(view: View) {
        account.showView(account.findViewById(R.id.vAccDelete))
    }
}
