/*
 * Handles results for the onboarding screen, and each instance is fixed to one kind by the
 * constructor used to build it. The kinds are sign-up outcome (0), sign-in outcome (1), sign-in
 * button state (2), purchase changes (10, 11) and product price details (12, 13). Sign-up and
 * sign-in results are an error string, with null meaning success, and the button state arrives as
 * a Pair of state code and optional message. The public overloads differ only in parameter order
 * and types, which is what selects the kind.
 */
package app.listeners

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.ProductDetails
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R

/**
 * payload holds the user's name or e-mail string for kinds 0 and 1 and the message TextView for
 * kind 2; the price kinds leave it and both views null.
 */
class OnboardingResultCallback private constructor(
    private val kind: Int,
    private val activity: ActivityOnboarding,
    private val spinner: View?,
    private val signInButton: View?,
    private val statusText: TextView,
    private val payload: Any?,
) : Function1<Any?, Unit> {

    /**
     * Price observers of the plans panel, with the caller's codes: 0 the subscription purchase
     * and 1 the full-version purchase (priceView first), 2 the full-version details and 3 the
     * subscription details (activity first). They run as kinds 10 to 13.
     */
    constructor(priceView: TextView, activity: ActivityOnboarding, code: Int) :
        this(10 + code, activity, null, null, priceView, null)

    constructor(activity: ActivityOnboarding, priceView: TextView, code: Int) :
        this(10 + code, activity, null, null, priceView, null)

    // Observes the sign-in button state: first = state, second = optional message
    constructor(
        signInButton: View,
        spinner: View,
        statusText: TextView,
        activity: ActivityOnboarding,
        messageView: TextView,
    ) : this(2, activity, spinner, signInButton, statusText, messageView)

    /**
     * Sign-in outcome, kind 1: payload is the name shown in the success toast.
     */
    constructor(
        activity: ActivityOnboarding,
        spinner: ProgressBar,
        signInButton: View,
        payload: String,
        statusText: TextView,
    ) : this(1, activity, spinner, signInButton, statusText, payload)

    /**
     * Sign-up outcome, kind 0: payload is formatted into the signed-up message on success.
     */
    constructor(
        activity: ActivityOnboarding,
        statusText: TextView,
        spinner: ProgressBar,
        signInButton: View,
        payload: String,
    ) : this(0, activity, spinner, signInButton, statusText, payload)

    override fun invoke(result: Any?) {
        when (kind) {
            // On failure the error is shown and the spinner stopped; on success the spinner is
            // left alone here and onboarding moves on.
            0 -> {
                val error = result as String?
                if (error != null) {
                    activity.setTextOnUi(statusText, error)
                    activity.setProgressOnUi(signInButton, spinner as ProgressBar?, false)
                } else {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.signed_up_as, payload as String),
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.continueOnboarding()
                }
            }
            // The spinner is stopped before branching, so it ends on both outcomes; success also
            // marks the activity as animating.
            1 -> {
                val error = result as String?
                activity.setProgressOnUi(signInButton, spinner as ProgressBar?, false)
                if (error == null) {
                    activity.isAnimating = true
                    Toast.makeText(activity, "Signed in as ${payload as String}", Toast.LENGTH_SHORT).show()
                } else {
                    activity.setTextOnUi(statusText, error)
                }
            }
            10, 11 -> {
                // A purchase arrived or went: the plan buttons show it.
                activity.updatePlanButtons()
            }
            12, 13 -> {
                // The store's price of the full version (12) or of the subscription's first
                // pricing phase (13) goes into the price text; the plan buttons copy it from there.
                val details = result as ProductDetails?
                val price = if (kind == 12) details?.oneTimePurchaseOfferDetails?.formattedPrice
                else details?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
                // A missing price keeps the previous text, but the plan buttons are still
                // refreshed.
                if (price != null) statusText.text = price
                activity.updatePlanButtons()
            }
            else -> {
                // A state code of 0 means idle, so the button is enabled, the spinner hidden and
                // the status line refreshed; any other code means busy.
                val state = result as Pair<*, *>
                val stateCode = (state.first as Number).toInt()
                val messageView = payload as TextView
                if (stateCode == 0) {
                    signInButton!!.isClickable = true
                    signInButton.alpha = 1.0f
                    spinner!!.visibility = View.GONE
                    statusText.text = activity.getString(R.string.sync_status_line, activity.getLastSyncText())
                    val message = state.second
                    // An explicit message wins; without one, a signed-in sync user gets the
                    // default signed-in text, and otherwise the line is cleared.
                    if (message != null) {
                        messageView.text = message as CharSequence
                    } else if (activity.accountManager?.getSyncUser() != null) {
                        messageView.text = activity.getString(R.string.signed_in_message)
                    } else {
                        messageView.text = ""
                    }
                } else {
                    messageView.text = ""
                    signInButton!!.isClickable = false
                    signInButton.alpha = 0.3f
                    spinner!!.visibility = View.VISIBLE
                }
            }
        }
    }
}
