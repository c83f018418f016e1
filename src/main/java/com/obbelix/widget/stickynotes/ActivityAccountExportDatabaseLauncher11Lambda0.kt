package com.obbelix.widget.stickynotes

import kotlin.jvm.internal.Ref

/**
 * The ref box itself is passed, so run sees its current contents.
 */
class ActivityAccountExportDatabaseLauncher11Lambda0(val account: ActivityAccount, val ref: Ref.ObjectRef<*>) : Runnable {

    override fun run() {
        ActivityAccountExportDatabaseLauncher11.lambda0(account, ref)
    }
}
