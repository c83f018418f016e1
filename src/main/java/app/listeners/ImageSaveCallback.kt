/*
 * Takes a bitmap, stores it on the activity's weeItem, and copies it to the note as Base64 with no
 * line breaks, then sets flagHolder to true so the caller can tell that something changed. The
 * parameter order of the constructor used sets the mode: (activity, note, flag) handles a drawing,
 * and (activity, flag, note) handles a background image.
 */
package app.listeners

import android.graphics.Bitmap
import android.widget.Toast
import com.obbelix.widget.stickynotes.ActivityEdit
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.MongoNote
import android.util.Base64
import com.obbelix.widget.stickynotes.data.WeeItem
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

class ImageSaveCallback : Function1<Bitmap?, Unit> {
    val mode: Int
    val activity: ActivityEdit
    val note: MongoNote
    val flagHolder: Ref.BooleanRef

    constructor(activity: ActivityEdit, note: MongoNote, flagHolder: Ref.BooleanRef) {
        mode = 1
        this.activity = activity
        this.note = note
        this.flagHolder = flagHolder
    }

    constructor(activity: ActivityEdit, flagHolder: Ref.BooleanRef, note: MongoNote) {
        mode = 0
        this.activity = activity
        this.flagHolder = flagHolder
        this.note = note
    }

    override fun invoke(bitmap: Bitmap?) {
        when (mode) {
            // A null background bitmap only shows a toast: nothing is stored and the flag stays as
            // it was.
            0 -> if (bitmap == null) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.bg_image_error_null),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                activity.weeItem?.let { item: WeeItem ->
                    val stream = ByteArrayOutputStream()
                    var quality = 100
                    // Lower the JPEG quality until the image fits in 512 KB
                    do {
                        stream.reset()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                        quality -= 5
                        if (stream.size().div(1024.0) <= 512 || quality <= 0) {
                            item.bgImageData = stream.toByteArray()
                            break
                        }
                    } while (quality > 0)
                }
                activity.weeItem?.hasUserBG = true
                flagHolder.element = true
                // This encodes whatever weeItem holds, so with no weeItem bgImage64 becomes null.
                val bgString: String? = activity.weeItem?.bgImageData.let {
                    if (it != null) {
                        Base64.encodeToString(it, Base64.NO_WRAP)
                    } else {
                        null
                    }
                }
                note.bgImage64 = bgString
            }
            else -> if (bitmap != null) {
                val item = activity.weeItem
                if (item != null) {
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream)
                    item.drawData = stream.toByteArray()
                }
                val drawData = activity.weeItem?.drawData
                // When there are no drawing bytes the note gets an empty string instead of null,
                // unlike the background branch.
                val drawingString: String? = if (drawData != null) {
                    Base64.encodeToString(drawData, Base64.NO_WRAP)
                } else {
                    ""
                }
                note.drawing64 = drawingString
                flagHolder.element = true
            }
        }
    }

}
