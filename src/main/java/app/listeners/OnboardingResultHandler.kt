/*
 * Reacts to status Pairs whose first value is a state code and whose second is an optional
 * message. Kind 0 handles account states: state 0 leads to the sign-in panel, state 2 fills and
 * opens the details panel, and state 3 shows an error. In states 0 and 2, a set isAnimating slides
 * the panels out instead. Any other kind treats the Pair as a purchase status, toggling the plans
 * panel's progress and message and then observing the purchase state.
 */
package app.listeners

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.ui.callbacks.DispatchingCallback
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R

class OnboardingResultHandler(private val activity: ActivityOnboarding, private val kind: Int) : (Pair<Int, String?>) -> Unit {

    override fun invoke(result: Pair<Int, String?>) {
        with(activity) {
            when (kind) {
                0 -> {
                    val state = result.first
                    // Panels only open when the intent's initView extra is absent or 0; any other
                    // value leaves the screen as it is.
                    if (state == 0) {
                        if (isAnimating) {
                            slideOutPanels()
                        } else if (intent.getIntExtra("initView", 0) == 0) {
                            switchPanel(incSignIn)
                        }
                    } else if (state == 2) {
                        if (isAnimating) {
                            slideOutPanels()
                        } else if (intent.getIntExtra("initView", 0) == 0) {
                            // "OOPS" is shown when there is no account manager or it returns no
                            // id; either way the text is upper-cased.
                            val accountId = accountManager?.getUserAccountId() ?: "OOPS"
                            val userIdView = incDetails.findViewById<TextView>(R.id.details_user_id_text)
                            userIdView.text = accountId.uppercase()

                            val logOutButton = incDetails.findViewById<TextView>(R.id.details_menu_button)
                            val actionView = incDetails.findViewById<View>(R.id.info_progress)
                            actionView.visibility = View.GONE

                            // Without a sync user, the log-out button's text is blanked and the
                            // sync button keeps its current text.
                            if (accountManager?.getSyncUser() != null) {
                                logOutButton.text = getString(R.string.sync_log_out)
                                incDetails.findViewById<TextView>(R.id.details_sync_button).text = getString(R.string.sync_sync_all)
                            } else {
                                logOutButton.text = ""
                            }

                            val lastSync: String = getLastSyncText()
                            incDetails.findViewById<TextView>(R.id.details_last_sync_text).text = getString(R.string.synced_last, lastSync)
                            switchPanel(incDetails, direction = SlideDirection.RIGHT)
                        }
                    } else if (state == 3) {
                        val statusText = result.second ?: getString(R.string.err_generic)
                        // The error goes into the current panel's details_menu_button; with no
                        // current panel, a null view is passed.
                        val errorView = currentPanel?.findViewById<TextView>(R.id.details_menu_button)
                        setTextOnUi(errorView, statusText)
                    }
                }
                else -> {
                    val errorView = incPlans.findViewById<TextView>(R.id.legal_forgot_password_text)
                    val progressBar = incPlans.findViewById<ProgressBar>(R.id.info_progress)
                    // Progress shows only for state 1. Pair(2, "You already own this item") hides
                    // it and shows the text, while Pair(0, x) hides it and leaves the text alone.
                    setProgressOnUi(errorView, progressBar, result.first == 1)
                    // A purchase that starts clears the last message; one that ends shows its message.
                    if (result.first != 0) setTextOnUi(errorView, result.second ?: "")

                    updatePlanButtons()
                    val processor = billingManager?.getPurchaseState()

                    // Each call registers another observer on the purchase state, tied to the
                    // activity's lifecycle.
                    processor?.observe(this, ObserverAdapter(DispatchingCallback(3, result, activity), 2))
                }
            }
        }
    }
}
