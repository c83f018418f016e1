/*
 * Clears ActivityAccount's edit fields before returning to the main view, so typed credentials are
 * not left behind.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountSignInBackClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on the sign-in back button does.
     */
    override fun onClick(view: View) {
        account.clearEditTextViews()
        account.showView(account.findViewById(R.id.vAccMain))
    }
}
