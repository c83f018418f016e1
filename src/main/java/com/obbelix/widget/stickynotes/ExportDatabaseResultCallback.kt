/*
 * Copies an exported database file into a caller-supplied output stream on one background thread.
 * It then posts to the main thread to restore the close icon, which is hidden during the copy, and
 * to toast the result.
 */
package com.obbelix.widget.stickynotes

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import java.io.FileInputStream
import java.io.OutputStream
import java.util.concurrent.Executors

internal class ExportDatabaseResultCallback(private val account: ActivityAccount, private val outputStream: OutputStream) : (String?) -> Unit {
    override fun invoke(exportedFilePath: String?) {
        // A null path means the export produced no file, so no copy is started and the close icon
        // stays visible.
        if(exportedFilePath == null)
        {
            println("exported db file path null")
            Toast.makeText(account,
                account.getString(R.string.toast_coundnt_export_db_err_1),
                Toast.LENGTH_SHORT).show()
            return
        }

        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        account.findViewById<View>(R.id.ivAccountClose).alpha = 0f

        var message: String? = null

        executorService.execute {
            try {
                // copy the exported database file into the output stream
                val inputStream = FileInputStream(exportedFilePath)

                inputStream.use {
                    outputStream.use {
                        val buffer = ByteArray(1024)
                        var bytesRead: Int
                        // read returns -1 at end of file, which ends the loop; each chunk of up to
                        // 1024 bytes is written as soon as it is read.
                        while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                            outputStream.write(buffer, 0, bytesRead)
                        }
                        outputStream.flush()
                        outputStream.close()
                    }
                }
                inputStream.close()

                message = account.getString(R.string.db_export_success)
            } catch (exception: Exception) {
                message = account.getString(R.string.toast_coundnt_export_db_err_2)
            }

            // Toasts and view changes must run on the main thread, so the result goes through a
            // handler bound to the main looper.
            handler.post {
                account.findViewById<View>(R.id.ivAccountClose).alpha = 1f

                Toast.makeText(account,
                    message,
                    Toast.LENGTH_SHORT).show()
            }
        }
        // shutdown lets the queued copy finish but accepts no new tasks.
        executorService.shutdown()
    }
}
