/*
 * Handles the sign-up button: the five fields are read and trimmed, then validated together, and
 * any message stops the click. Once they pass, the error text is cleared, progress is turned on
 * and a SignUpCallback carrying the same values is handed to billingManager's signUp.
 */
package app.listeners

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.widget.helpers.validateCredentials
import com.obbelix.widget.stickynotes.ActivityOnboarding

class CredentialsSubmitListener(private val firstInput: EditText, private val secondInput: EditText, private val thirdInput: EditText, private val fourthLabel: TextView, private val fifthLabel: TextView,
                                private val activity: ActivityOnboarding, private val errorView: TextView, private val progressBar: ProgressBar) : View.OnClickListener {
    override fun onClick(view: View) {
        val email = firstInput.text.toString().trim()
        val password = secondInput.text.toString().trim()
        val confirm = thirdInput.text.toString().trim()
        val name = fourthLabel.text.toString().trim()
        val id = fifthLabel.text.toString().trim()
        with(activity) {
            // A null result means every field passed; any other string is the message to show.
            val message = validateCredentials(email = email, password = password, confirm = confirm, name = name, id = id)

            if (message != null) {
                setTextOnUi(errorView, message)
                return
            } else {
                errorView.text = ""
            }

            // Progress is on before signUp is called; when billingManager is null the call is
            // skipped and nothing here turns it off.
            setProgressOnUi(view, progressBar, true)

            val helper = billingManager
            val processor = SignUpCallback(this, email, password, name, id, progressBar, view, errorView)

            helper?.signUp(processor)
        }
    }
}
