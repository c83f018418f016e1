/*
 * Switches ActivityAccount to its privacy view (vAccPrivacy) through showView on any click and
 * ignores the clicked view.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountPrivacyClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on the privacy policy link does.
     */
    override fun onClick(view: View) {
        account.showView(account.findViewById(R.id.vAccPrivacy))
    }
}
