/*
 * Turns a button click on one of the onboarding password panels into a checked sync request. The
 * kind fixed at construction picks the branch. Each branch reads its EditText fields from the host
 * activity's included panels and shows any input error in messageView. Otherwise it turns on the
 * progress bar and enqueues a SyncApi call, whose MultiCallback kind decides how the result
 * reaches the UI callback. The username always comes from the forgot-password panel, so that field
 * must already be filled when the reset or security-answer panel is clicked.
 */
package app.listeners

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.network.MultiCallback
import app.sync.SyncApi
import app.widget.helpers.encodeString
import com.obbelix.widget.stickynotes.utils.verifyCredentials
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.MongoAccount

/**
 * Click handler for the onboarding password panels: kind 0 sets a new password,
 * kind 1 checks the security answer, any other kind requests a temporary password.
 */
class OnboardingButtonListener(
    val activity: ActivityOnboarding,
    val progressBar: ProgressBar,
    val messageView: TextView,
    val kind: Int
): View.OnClickListener {

    /**
     * Always builds a kind 1 listener; its parameters come as message view then progress bar, the
     * reverse of the primary constructor's order.
     */
    constructor(
        activity: ActivityOnboarding, messageView: TextView, progressBar: ProgressBar
    ) : this(activity, progressBar, messageView, 1)

    /**
     * The view is force-unwrapped only after the input checks pass, so a null view throws at that
     * point; input errors return before it.
     */
    override fun onClick(v: View?) { when (kind) {
        0 -> activity.run {
            val password = incResetPass
                .findViewById<EditText>(R.id.etPanelResetPasswordPassword)
                .text.toString().trim()
            val passwordRepeat = incResetPass
                .findViewById<EditText>(R.id.etPanelResetPasswordPasswordRepeat)
                .text.toString().trim()
            val username = incForgotPass
                .findViewById<EditText>(R.id.etPanelForgotPasswordEmailAddress)
                .text.toString().trim()

            // A non-null result is taken as error text and shown; only a null result falls through
            // to the request, since also returns its non-null receiver and so never triggers the
            // elvis.
            verifyCredentials(username, password, passwordRepeat)
                ?.also { error ->
                    setTextOnUi(messageView, error)
                } ?: run { setProgressOnUi(v!!, progressBar, true)
                    if (accountManager !== null) {
                        val callback = ResultCallback(this, progressBar, v, messageView, 2)
                        // Kind 9 hands the callback null on success or the error text on
                        // failure.
                        SyncApi.api
                            .createAccount(MongoAccount(
                                login = username,
                                pass = password.encodeString()))
                            .enqueue(MultiCallback(callback, 9))
                    }
                }
        }
        1 -> activity.run {
            incSecq
                .findViewById<EditText>(R.id.etPanelSecurityQuestionAnswer)
                .text.toString().trim().also {
                    // Only input that is empty after trimming is rejected here; any other answer
                    // is sent after encodeString.
                    if (it.isEmpty()) {
                        setTextOnUi(messageView, "Answer is required")
                    } else {
                        setProgressOnUi(v!!, progressBar, true)
                        val username = incForgotPass
                            .findViewById<EditText>(R.id.etPanelForgotPasswordEmailAddress)
                            .text.toString().trim()
                        if (accountManager != null) {
                            val callback = ResultCallback(this, progressBar, v, messageView, 1)
                            // Kind 3 reports the same way as kind 9: null on success, error text
                            // otherwise.
                            SyncApi.api
                                .answerSecurityQuestion(MongoAccount(
                                    login = username, seca = it.encodeString()))
                                .enqueue(MultiCallback(callback, 3))
                        }
                    }
                }
        }
        else -> activity.run {
            val username = incForgotPass
                .findViewById<EditText>(R.id.etPanelForgotPasswordEmailAddress)
                .text.toString().trim()
            // This panel has no password field, so a fixed string fills the password argument and
            // only the username changes between clicks.
            verifyCredentials(username, "temppass")
                ?.also { error ->
                    setTextOnUi(messageView, error)
                } ?: run { setProgressOnUi(v!!, progressBar, true)
                    if (accountManager != null)
                        // Kind 7 gives the callback the body text on success or the error text
                        // on failure.
                        SyncApi.api
                            .sendTempPassword(MongoAccount(login = username))
                            .enqueue(MultiCallback(
                                SyncResultCallback(this, progressBar, v, messageView, 0), 7))
                }
        }
    } }

}
