package com.obbelix.widget.stickynotes

import android.os.Handler
import java.io.OutputStream
import kotlin.jvm.internal.Ref

/**
 * The ref box is shared, not copied; lambda1 sees its value when run, with handler and stream.
 */
class ActivityAccountExportDatabaseLauncher11Lambda1(val s: String, val ref: Ref.ObjectRef<*>, val account: ActivityAccount, val handler: Handler, val stream: OutputStream) : Runnable {

    override fun run() {
        ActivityAccountExportDatabaseLauncher11.lambda1(s, ref, account, handler, stream)
    }
}
