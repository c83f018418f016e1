/*
 * Runs after a purchase lookup and, when a purchase was found, sends a sign-up request. The
 * request carries the credentials, the security question and answer, and any stored account id. It
 * goes through SyncApi with an AccountRequestCallback around an OnboardingResultCallback, wrapped
 * in a MultiCallback, so results reach the onboarding screen through those callbacks.
 */
package app.listeners

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.network.MultiCallback
import app.sync.AccountRequestCallback
import app.sync.SyncApi
import app.widget.helpers.encodeString
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.MongoAccount

class SignUpCallback(
    val activity: ActivityOnboarding,
    val login: String,
    val password: String,
    val securityQuestion: String,
    val securityAnswer: String?,
    val progressBar: ProgressBar,
    val view: View,
    val statusText: TextView
) : (Pair<String, String>?) -> Unit {
    override fun invoke(purchase: Pair<String, String>?) {
        // Unlike login, sign-up needs a purchase. Without one the spinner stops, the unknown_error
        // text is shown and nothing is sent.
        if (purchase == null) {
            activity.setProgressOnUi(view, progressBar, false)
            val status = activity.getString(R.string.unknown_error)
            activity.setTextOnUi(statusText, status)
        } else {
            val transId = purchase.first
            val purchaseToken = purchase.second
            val repository = activity.accountManager
            // With no account manager nothing is sent and the progress state is left as it is.
            if (repository != null) {
                // Account manager initialized
                val resultCallback = OnboardingResultCallback(
                    activity,
                    statusText,
                    progressBar,
                    view,
                    login
                )
                // The security answer is encoded like the password when present, or else sent as
                // null. The security question is sent unencoded.
                val account = MongoAccount(
                    login = login,
                    pass = password.encodeString(),
                    transId = transId,
                    purchaseToken = purchaseToken,
                    secq = securityQuestion,
                    seca = securityAnswer?.run {
                        this.encodeString()
                    },
                    id = repository.getUserAccountId()?.run {
                        // run returns its receiver unchanged, so id is the stored account id, or
                        // null when there is none.
                        this
                    }
                )
                val requestCallback = AccountRequestCallback(
                    resultCallback,
                    repository,
                    login,
                    0
                )
                // enqueue runs the call asynchronously, so invoke returns before any response
                // arrives.
                SyncApi.api.signUp(account)
                    .enqueue(
                        MultiCallback(
                            requestCallback,
                            4
                        )
                    )

            }
        }
    }
}
