/*
 * Shows the logging-out progress overlay on ActivityAccount, then asks RealmManager to log out;
 * the clicked view is not used.
 */
package com.obbelix.widget.stickynotes

import android.view.View
import com.obbelix.widget.stickynotes.data.RealmManager

class AccountLogoutClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on Log out does.
     */
    override fun onClick(view: View) {
        account.showProgress(true, account.getString(R.string.logging_out))
        RealmManager.get().logout()
    }
}
