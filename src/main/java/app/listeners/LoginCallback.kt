/*
 * Runs after a purchase lookup and sends a login request with the given credentials, plus the
 * purchase's transaction id and token when there are any. It wraps an OnboardingResultCallback in
 * an AccountRequestCallback and enqueues the SyncApi login call through a MultiCallback, so the
 * outcome reaches the onboarding screen through those callbacks.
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
import com.obbelix.widget.stickynotes.data.models.MongoAccount

class LoginCallback(
    val activity: ActivityOnboarding,
    val login: String,
    val password: String,
    val progressBar: ProgressBar,
    val view: View,
    val statusText: TextView
) : (Pair<String, String>?) -> Unit {
    override fun invoke(purchase: Pair<String, String>?) {
        // A null purchase still logs in, and both ids are then sent as null.
        val transId: String? = purchase?.first
        val purchaseToken: String? = purchase?.second
        val repository = activity.accountManager
        // With no account manager nothing is sent and the progress state is left as it is.
        if (repository != null) {
            val resultCallback = OnboardingResultCallback(
                activity,
                progressBar,
                view,
                login,
                statusText
            )
            val account = MongoAccount(
                login = login,
                pass = password.encodeString(),
                transId = transId,
                purchaseToken = purchaseToken
            )
            val requestCallback = AccountRequestCallback(
                resultCallback,
                repository,
                login,
                1
            )
            SyncApi.api.login(account)
                .enqueue(
                    MultiCallback(
                        requestCallback,
                        10
                    )
                )
        }
    }
}
