/*
 * Shows the outcome of onboarding requests on screen and handles picks from the background style
 * list, with kind choosing the branch when the object is built. The fields are typed Any? and each
 * branch casts them to what it needs, so passing the wrong kind of object for a branch throws
 * ClassCastException.
 */
package app.listeners

import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import adapters.holders.DecorInfo
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.views.PickerViewBackground

/**
 * 0: on success shows a toast and closes the panels
 * 1: on success shows the reset password panel
 * 2: on success returns to the sign in panel
 * other: handles a picked background item
 */
class ResultCallback(
    val activity: KeyEvent.Callback,
    val progressBar: Any?,
    val view: View?,
    val target: Any?,
    val kind: Int
) : (Any?) -> Unit {
    override fun invoke(message: Any?) {
        when (kind) {
            0 -> {
                // For kinds 0 to 2, a null message means success and a non-null one is error text
                // shown in target.
                message as String?
                val activity = activity as ActivityOnboarding
                // The !! here make kind 0 throw when view or progressBar is null, while kinds 1
                // and 2 accept nulls.
                activity.setProgressOnUi(view!!, (progressBar as ProgressBar?)!!, false)
                if (message == null) {
                    Toast.makeText(activity, activity.getString(R.string.mail_has_been_sent), Toast.LENGTH_SHORT).show()
                    activity.slideOutPanels()
                } else {
                    activity.setTextOnUi(target as TextView?, message)
                }
            }
            1 -> {
                message as String?
                val activity = activity as ActivityOnboarding
                activity.setProgressOnUi(view, progressBar as ProgressBar?, false)
                if (message == null) {
                    val resetPasswordPanel = activity.incResetPass
                    activity.switchPanel(resetPasswordPanel)
                } else {
                    activity.setTextOnUi(target as TextView?, message)
                }
            }
            2 -> {
                message as String?
                val activity = activity as ActivityOnboarding
                activity.setProgressOnUi(view, progressBar as ProgressBar?, false)
                if (message == null) {
                    val panel = activity.incSignIn
                    // The password_error view on the sign-in panel is made visible before that
                    // panel is shown.
                    panel.findViewById<TextView>(R.id.password_error).visibility = View.VISIBLE
                    // Clearing previousPanels drops the stored panel history before the sign-in
                    // panel slides in from the right.
                    activity.previousPanels.clear()
                    val signIn = activity.incSignIn
                    activity.switchPanel(signIn, direction = SlideDirection.RIGHT)
                    Toast.makeText(activity, "Password updated successfully", Toast.LENGTH_SHORT).show()
                } else {
                    activity.setTextOnUi(target as TextView?, message)
                }
            }
            else -> {
                // Here activity is the background picker, progressBar holds the
                // EditActionHandler and target the media launcher.
                message as DecorInfo
                val activity = activity as PickerViewBackground
                // Items are compared with equals. styleItems must not be empty here, and when
                // message is not the first item, index 1 must also exist, or first() and [1]
                // throw.
                val isFirstItem = message == activity.styleItems.first()
                if (isFirstItem) {
                    val adapter = activity.adapter
                    // With no adapter, or with the first row not selected, the first item goes to
                    // the edit handler like any other item. Only picking the first row again while
                    // it is already selected toggles view.
                    if (adapter == null || adapter.selectedPosition != 0) {
                        (progressBar as EditActionHandler).invoke(message)
                    } else {
                        if (view != null) {
                            // GONE becomes VISIBLE, and both VISIBLE and INVISIBLE become GONE.
                            view.visibility = if (view.visibility == View.GONE) View.VISIBLE else View.GONE
                        }
                    }
                } else {
                    if (message == activity.styleItems[1]) {
                        // The second style item opens the system image-only picker through the
                        // launcher held in target, and the edit handler is not called for it.
                        PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            .build().also {
                                (target as ActivityResultLauncher<PickVisualMediaRequest>).launch(
                                    it,
                                    null
                                )
                            }
                    } else {
                        (progressBar as EditActionHandler).invoke(message)
                    }
                }
            }
        }
    }
}
