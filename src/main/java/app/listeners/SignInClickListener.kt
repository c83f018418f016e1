/*
 * Validates the typed e-mail and password when the sign-in button is tapped. If they pass, it
 * hides the message, shows progress on the tapped view and starts the billing manager's sign-in
 * with a LoginCallback carrying the same fields.
 */
package app.listeners

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.utils.verifyCredentials

class SignInClickListener(
    private val emailField: EditText,
    private val passwordField: EditText,
    private val errorText: TextView,
    private val activity: ActivityOnboarding,
    private val messageView: TextView,
    private val progressBar: ProgressBar,
) : View.OnClickListener {

    override fun onClick(v: View) {
        val email = emailField.text.toString().trim()
        val password = passwordField.text.toString().trim()
        // The old error is cleared before validation, so only the current attempt's error is ever
        // shown.
        errorText.text = ""

        val validationError = activity.verifyCredentials(email, password)
        if (validationError != null) {
            activity.setTextOnUi(errorText, validationError)
        } else {
            messageView.setVisibility(View.INVISIBLE)
            activity.setProgressOnUi(v, progressBar, true)

            activity.billingManager?.signIn(
                LoginCallback(activity, email, password, progressBar, v, errorText)
            )
        }
    }
}
