/*
 * Shares note bitmaps as PNG files through the system share sheet and wires four share-option
 * buttons to a caller's callback. shareNotes and shareImages only guard against an empty list,
 * each with its own toast, and then hand off to sendBitmaps. sendBitmaps writes each bitmap into
 * the app cache, turns each file into a FileProvider content URI and starts one send intent. Every
 * failure path ends in a short toast from showToast.
 */
package com.obbelix.widget.stickynotes.views

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import com.obbelix.widget.stickynotes.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import app.ui.ShareOptionClickListener

class ShareDialogView(
    context: Context,
    attrs: AttributeSet
) : CardView(context, attrs) {

    /**
     * Returns true, after showing a toast, when text is empty or only whitespace, so "  " gives
     * true and "a" gives false.
     */
    fun validateNotEmpty(text: String): Boolean {
        return when {
            text.trim().isEmpty() -> {
                showToast(context.getString(R.string.error_message_empty_msg))
                true
            }
            else -> false
        }
    }

    fun shareNotes(bitmaps: ArrayList<Bitmap>) {
        when {
            bitmaps.isEmpty() -> showToast(context.getString(R.string.toast_something_went_wrong))
            else -> sendBitmaps(bitmaps)
        }
    }

    fun shareImages(bitmaps: ArrayList<Bitmap>) {
        when {
            bitmaps.isEmpty() -> showToast(context.getString(R.string.toast_no_image))
            else -> sendBitmaps(bitmaps)
        }
    }

    /**
     * Files are named by position under cacheDir/notes as 0.png, 1.png and so on. Each one is
     * deleted and recreated, so a file left from an earlier share is replaced.
     */
    fun sendBitmaps(bitmaps: ArrayList<Bitmap>) {
        val imageUris = ArrayList<Uri>()

        bitmaps.forEach {
            val path = File(context.cacheDir, "notes")
            path.mkdirs()
            val file = File(path, bitmaps.indexOf(it).toString() + ".png")
            file.delete()
            file.createNewFile()
            // The bitmap is compressed into memory first and the bytes then written to the file.
            // PNG is lossless, so the quality of 100 has no effect.
            val stream = ByteArrayOutputStream()
            // A failed write (storage full) closes the file and shows the error toast.
            try {
                FileOutputStream(file).use { fOut ->
                    it.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    fOut.write(stream.toByteArray())
                    fOut.flush()
                }
            } catch (e: IOException) {
                showToast(context.getString(R.string.toast_global_error_2))
                // Returning here drops the whole share, so no intent is sent, though files written
                // for earlier bitmaps stay in the cache.
                return
            }
            stream.close()

            // Build the content URI from the most specific configured provider root
            val uri = FileProvider.getUriForFile(context, "com.obbelix.widget.stickynotes.fileprovider", file)
            imageUris.add(uri)
        }

        try {
            // Two or more URIs go out as an ACTION_SEND_MULTIPLE list and exactly one as a single
            // ACTION_SEND stream. An empty list makes imageUris[0] throw, which the catch turns
            // into the error toast.
            if (imageUris.size > 1) Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").also { intent ->
                intent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    imageUris
                )
                context.startActivity(intent)
            } else Intent(Intent.ACTION_SEND).setType("image/png").also { intent ->
                intent.putExtra(
                    Intent.EXTRA_STREAM,
                    imageUris[0]
                )
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            showToast(context.getString(R.string.toast_global_error_2))
        }
    }

    fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each button gets its own ShareOptionClickListener holding callback and an index: 0 for keep
     * size, 1 for fit ratio, 2 for fit square and 3 for fit large.
     */
    fun setMenuPressListener(callback: (Int) -> Unit) {
        findViewById<View>(R.id.button_share_option_keep_size).setOnClickListener(
            ShareOptionClickListener(
                callback,
                0
            )
        )
        findViewById<View>(R.id.button_share_option_fit_ratio).setOnClickListener(
            ShareOptionClickListener(
                callback,
                1
            )
        )
        findViewById<View>(R.id.button_share_option_fit_square).setOnClickListener(
            ShareOptionClickListener(
                callback,
                2
            )
        )
        findViewById<View>(R.id.button_share_option_fit_large).setOnClickListener(
            ShareOptionClickListener(
                callback,
                3
            )
        )
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

}
