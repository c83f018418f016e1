/*
 * Runs on the handler's thread after the copy, restoring the close icon to full opacity and
 * toasting the stored message.
 */
package com.obbelix.widget.stickynotes

import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * The ref box itself is passed, so run sees its current contents.
 */
class ExportResultToastRunnable(val account: ActivityAccount, val ref: Ref.ObjectRef<*>) : Runnable {

    override fun run() {
        account.findViewById<View>(R.id.ivAccountClose).alpha = 1f
        Toast.makeText(account, ref.element as String?, Toast.LENGTH_SHORT).show()
    }
}
