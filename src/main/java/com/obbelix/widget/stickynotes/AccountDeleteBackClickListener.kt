/*
 * Returns ActivityAccount to its account details view (vAccDetails) through showView on any click
 * and ignores the clicked view.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountDeleteBackClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on the delete view's back button does.
     */
    override fun onClick(view: View) {
        account.showView(account.findViewById(R.id.vAccDetails))
    }
}
