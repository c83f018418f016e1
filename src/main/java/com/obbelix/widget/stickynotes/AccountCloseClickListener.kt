/*
 * Forwards any click to finishAfterTransition on the held ActivityAccount, so the activity closes
 * with its exit transition.
 */
package com.obbelix.widget.stickynotes

import android.view.View

class AccountCloseClickListener(val account: ActivityAccount) : View.OnClickListener {

    /**
     * Does what ActivityAccount's own listener on the close button and backdrop does.
     */
    override fun onClick(view: View) {
        account.finishAfterTransition()
    }
}
