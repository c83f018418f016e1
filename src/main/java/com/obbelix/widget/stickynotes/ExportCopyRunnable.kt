/*
 * Copies the exported database file into the picked output stream off the UI path, stores a
 * success or failure message in the ref box and posts the toast back through handler.
 */
package com.obbelix.widget.stickynotes

import java.io.FileInputStream
import android.os.Handler
import java.io.OutputStream
import kotlin.jvm.internal.Ref

/**
 * Copies the exported file into stream, leaves the message in the shared ref box and posts
 * ExportResultToastRunnable to show it.
 */
class ExportCopyRunnable(val exportedFilePath: String, val ref: Ref.ObjectRef<*>, val account: ActivityAccount, val handler: Handler, val stream: OutputStream) : Runnable {

    override fun run() {
        @Suppress("UNCHECKED_CAST")
        (ref as Ref.ObjectRef<String?>).element = try {
            // use closes both streams even when the copy throws, and any exception becomes the
            // failure message.
            FileInputStream(exportedFilePath).use { input -> stream.use { input.copyTo(it) } }
            account.getString(R.string.db_export_success)
        } catch (exception: Exception) {
            account.getString(R.string.toast_coundnt_export_db_err_2)
        }
        handler.post(ExportResultToastRunnable(account, ref))
    }
}
