/*
 * Starts account deletion. The deleting progress overlay goes up first, then RealmManager deletes
 * the account and DeleteAccountCallback receives the outcome.
 */
package com.obbelix.widget.stickynotes

import android.view.View
import com.obbelix.widget.stickynotes.data.RealmManager

class AccountDeleteConfirmClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on Delete on the delete view does.
     */
    override fun onClick(view: View) {
        account.showProgress(true, account.getString(R.string.deleting_account))
        RealmManager.get().deleteAccount(DeleteAccountCallback(account))
    }
}
