/*
 * One click listener class with two unrelated jobs chosen by kind; its loosely typed fields are
 * cast to the types each job needs. Kind 0 shows a progress state and splits the given items into
 * folder and note inserts stamped with the account id. It sends them in one sync request, and
 * SyncResultCallback passes the outcome to RestoreStatusHandler. Any other kind reads a swatch's
 * tint into the palette's HSV, moves the three bars to match, refreshes two bar gradients and
 * hands the HSV to the target callback. A field of the wrong type throws ClassCastException at its
 * cast.
 */
package app.listeners

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.views.PickerViewColorPalette
import app.sync.SyncApi

/**
 * 0: uploads the given items as folders and notes of the signed-in account
 * other: loads the color of the clicked swatch into the HSV seek bars
 */
class UploadOrSwatchClickListener(
    val view: View,
    val container: View,
    val host: KeyEvent.Callback,
    val data: Any?,
    val target: Any?,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                // While the upload runs, the view is shown, the container stops taking clicks and
                // its first child is dimmed to 0.3. The container needs at least one child, or
                // first() throws.
                view.visibility = View.VISIBLE
                container as RelativeLayout
                container.isClickable = false
                container.children.first().alpha = 0.3f
                host as ActivityOnboarding
                val repository = host.accountManager
                // Without an account manager nothing more happens, so the progress view stays
                // shown and the container keeps refusing clicks.
                if (repository != null) {
                    // target must be a TextView here. It goes to RestoreStatusHandler with the
                    // progress view and the host.
                    val statusHandler = RestoreStatusHandler(view, target as TextView, host, 1)
                    val accountNotes = data as List<WeeItem>
                    // An empty item list skips both lookups and reports 0 straight away.
                    val realm = if (accountNotes.isEmpty()) null else repository.getLocalRealm()
                    // The account id is looked up only after a realm was obtained. If either one
                    // is null, the flow ends with status 0.
                    val accountId = if (realm == null) null else repository.getUserAccountId()

                    if (realm == null || accountId == null) {
                        // Reporting 0 ends the flow without any sync request.
                        statusHandler.invoke(0)
                    } else {
                        val folders = arrayListOf<MongoFolder>()
                        val notes = arrayListOf<MongoNote>()
                        // Folders and notes go in separate lists, each stamped with userAccountId.
                        accountNotes.forEach {
                            if (it.isFolder) {
                                val folder = MongoFolder(it)
                                folder.accountId = accountId
                                folders.add(folder)
                            } else {
                                val note = MongoNote(it)
                                note.accountId = accountId
                                notes.add(note)
                            }
                        }
                        // The request carries the session and account ids of the repository's
                        // mongoUser, with folders and notes in separate insert lists.
                        val request = SyncRequest(
                            repository.mongoUser.sessionId,
                            repository.mongoUser.accountId,
                            folderInserts = folders,
                            noteInserts = notes
                        )
                        // sessionId must be non-null here or this throws, even though the request
                        // above accepted a null one.
                        SyncApi.sendSyncRequest(
                            request,
                            repository.mongoUser.sessionId!!,
                            SyncResultCallback(statusHandler, realm, accountNotes, repository, 1)
                        )
                    }
                }
            }
            else -> {
                // Other kinds: container, host and data are the hue, saturation and value bars, in
                // that order.
                val imageView = v as ImageView
                val bars = arrayOf(container as SeekBar, host as SeekBar, data as SeekBar)
                val palette = view as PickerViewColorPalette
                // A swatch without a tint falls back to -1, which converts to hue 0, saturation 0,
                // value 1 and sets the bars to 0, 0, 100.
                val color = imageView.imageTintList?.defaultColor ?: -1
                val hsv = FloatArray(3)
                Color.colorToHSV(color, hsv)
                // palette.hsv is replaced by this array, so the later reads of palette.hsv see the
                // swatch's values.
                palette.hsv = hsv
                // Hue stays in degrees (0..360); saturation and value (0..1) are scaled to 0..100
                // and truncated. Example: (210, 0.5, 0.8) gives 210, 50, 80.
                bars[0].progress = hsv[0].toInt()
                // Only the saturation and value bars get their gradients refreshed, each just
                // before its progress is set; the hue bar's gradient is left as it is.
                palette.updateBarGradient(bars[1], 1)
                bars[1].progress = (palette.hsv[1] * 100).toInt()
                palette.updateBarGradient(bars[2], 2)
                bars[2].progress = (palette.hsv[2] * 100).toInt()
                (target as (FloatArray) -> Unit).invoke(palette.hsv)
            }
        }
    }

}
