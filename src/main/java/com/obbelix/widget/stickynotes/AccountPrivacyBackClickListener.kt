/*
 * Returns ActivityAccount to its terms view (vAccTerms) through showView on any click and ignores
 * the clicked view.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountPrivacyBackClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on the privacy back button does.
     */
    override fun onClick(view: View) {
        account.showView(account.findViewById(R.id.vAccTerms))
    }
}
