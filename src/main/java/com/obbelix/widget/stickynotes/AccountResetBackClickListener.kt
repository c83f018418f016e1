/*
 * Leaves the reset views for sign-in when RealmManager has no user, and for account details
 * otherwise; the clicked view is ignored.
 */
package com.obbelix.widget.stickynotes

import android.view.View
import com.obbelix.widget.stickynotes.data.RealmManager

class AccountResetBackClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on the reset views' back buttons does.
     */
    override fun onClick(view: View) {
        account.showView(account.findViewById(if (RealmManager.get().getUser() == null) R.id.vAccSignIn else R.id.vAccDetails))
    }
}
