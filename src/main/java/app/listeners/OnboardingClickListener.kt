/*
 * Dispatches onboarding clicks by kind on the wrapped ActivityOnboarding. Most kinds switch panels
 * or slide them out; others sign out, start a sync, refresh billing or animate the colour circles.
 * Kind 11 records the chosen plan in the activity's planMode and restyles the plan buttons and
 * feature rows. Kind 12 reads that planMode to start the matching Play Billing purchase flow.
 * Purchase progress and errors are reported by writing Pairs into billingManager's billingMessage
 * rather than by touching views here.
 */
package app.listeners

import android.view.View
import android.widget.Toast
import com.android.billingclient.api.BillingFlowParams
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R

class OnboardingClickListener(private val activity: ActivityOnboarding, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        with(activity) {
            when (kind) {
                0 -> {
                    // isAnimating is set before logOut so that OnboardingResultHandler, on state 0
                    // or 2, slides the panels out instead of opening the sign-in or details panel.
                    isAnimating = true
                    Toast.makeText(activity,getString(R.string.you_have_been_signed_out), Toast.LENGTH_SHORT).show()

                    accountManager?.logOut()
                }
                1 -> {
                    switchPanel(incDelete, direction = SlideDirection.LEFT)
                }
                2 -> {
                    // With a sync user the create panel opens; without one a sync is started
                    // instead and no panel changes here.
                    if (accountManager?.getSyncUser() != null) {
                        switchPanel(incCreate)
                    } else {
                        accountManager?.sync(false)
                    }
                }
                3 -> switchPanel(incPrivacy, false, SlideDirection.LEFT)
                4 -> slideOutPanels()
                5 -> {
                    // Back: the last entry is removed from previousPanels and shown sliding right.
                    // removeAt on an empty list throws, so at least one earlier panel must have
                    // been recorded.
                    switchPanel(previousPanels.removeAt(previousPanels.size - 1), false, SlideDirection.RIGHT, false)
                }
                6 -> slideOutPanels()
                7 -> animateColorCircles(false)
                8 -> switchPanel(incTerms, direction = SlideDirection.LEFT)
                9 -> billingManager?.refresh(true)
                10 -> switchPanel(incPrivacy, direction = SlideDirection.LEFT)
                11 -> {
                    // Setting a background resource can replace padding with the drawable's own,
                    // so the clicked button's left padding is reapplied on all four sides of every
                    // plan button.
                    val space = view.paddingLeft
                    val feature1 = incPlans.findViewById<View>(R.id.plan_feature_1)
                    val feature2 = incPlans.findViewById<View>(R.id.plan_feature_2)
                    val feature3 = incPlans.findViewById<View>(R.id.plan_feature_3)
                    val feature4 = incPlans.findViewById<View>(R.id.plan_feature_4)
                    val feature5 = incPlans.findViewById<View>(R.id.plan_feature_5)

                    // The selected button gets the highlight and the other two get the list
                    // background. Feature rows outside the plan drop to alpha 0.1, so free shows
                    // feature 1, pro shows features 1 to 3 and personal shows all five.
                    when (view.id) {
                        R.id.btn_plan_pro -> {
                            // Pro is planMode 1, personal is 2 and free is 0; kind 12 maps 1 and 2
                            // to purchases and any other value to slideOutPanels.
                            planMode = 1

                            view.setBackgroundResource(R.drawable.bg_soft_border_highlight)
                            view.setPadding(space, space, space, space)

                            incPlans.findViewById<View>(R.id.btn_plan_personal).apply {
                                setBackgroundResource(R.drawable.bg_list_item)
                                setPadding(space, space, space, space)
                            }
                            incPlans.findViewById<View>(R.id.btn_plan_free).apply {
                                setBackgroundResource(R.drawable.bg_list_item)
                                setPadding(space, space, space, space)
                            }
                            feature1.alpha = 1f
                            feature2.alpha = 1f
                            feature3.alpha = 1f
                            feature4.alpha = 0.1f
                            feature5.alpha = 0.1f
                        }
                        R.id.btn_plan_personal -> {
                            planMode = 2

                            view.setBackgroundResource(R.drawable.bg_soft_border_highlight)
                            view.setPadding(space, space, space, space)

                            incPlans.findViewById<View>(R.id.btn_plan_pro).apply {
                                setBackgroundResource(R.drawable.bg_list_item)
                                setPadding(space, space, space, space)
                            }
                            incPlans.findViewById<View>(R.id.btn_plan_free).apply {
                                setBackgroundResource(R.drawable.bg_list_item)
                                setPadding(space, space, space, space)
                            }
                            feature1.alpha = 1f
                            feature2.alpha = 1f
                            feature3.alpha = 1f
                            feature4.alpha = 1f
                            feature5.alpha = 1f
                        }
                        R.id.btn_plan_free -> {
                            planMode = 0

                            view.setBackgroundResource(R.drawable.bg_soft_border_highlight)
                            view.setPadding(space, space, space, space)

                            incPlans.findViewById<View>(R.id.btn_plan_pro).apply {
                                setBackgroundResource(R.drawable.bg_list_item)
                                setPadding(space, space, space, space)
                            }
                            incPlans.findViewById<View>(R.id.btn_plan_personal).apply {
                                setBackgroundResource(R.drawable.bg_list_item)
                                setPadding(space, space, space, space)
                            }
                            feature1.alpha = 1f
                            feature2.alpha = 0.1f
                            feature3.alpha = 0.1f
                            feature4.alpha = 0.1f
                            feature5.alpha = 0.1f
                        }
                    }
                    // Runs after planMode is updated, so it sees the new choice.
                    updatePlanButtons()
                }
                12 -> {
                    val helper = billingManager
                    // Any planMode other than 1 or 2, such as free's 0, just slides the panels
                    // out.
                    when (planMode) {
                        1 -> {
                            if (helper != null) {
                                // State 1 with no text is posted first; the checks below overwrite
                                // it with state 2 and a message when the purchase cannot start.
                                helper.billingMessage().value = Pair(1, null)
                                // Plan 1 uses the secondary product details and checks
                                // iapPurchase, while plan 2 uses the primary ones and checks
                                // subPurchase.
                                val productDetails = helper.secondaryProductDetails.value.value

                                if (productDetails == null) {
                                    helper.billingMessage().value = Pair(2, "Product details were not initiated")
                                } else {
                                    // An existing purchase ends the click with state 2 left in
                                    // billingMessage, before any billing flow is built.
                                    if (helper.iapPurchase().value != null) {
                                        helper.billingMessage().value = Pair(2, "You already own this item")
                                        return
                                    }

                                    val productDetailsParamsList = listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build()
                                    )

                                    val billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build()

                                    // If billingClient is null, no flow launches and
                                    // billingMessage keeps state 1.
                                    helper.billingClient?.launchBillingFlow(activity, billingFlowParams)
                                }
                            }
                        }
                        2 -> {
                            if (helper != null) {
                                helper.billingMessage().value = Pair(1, null)
                                val productDetails = helper.primaryProductDetails.value.value

                                if (productDetails == null) {
                                    helper.billingMessage().value = Pair(2, "Product details were not initiated")
                                } else {
                                    if (helper.subPurchase().value != null) {
                                        helper.billingMessage().value = Pair(2, "You already own this item")
                                        return
                                    }

                                    // A subscription needs an offer token: the first offer's token
                                    // is used, or an empty string when the product has no
                                    // subscription offers.
                                    val productDetailsParamsList = listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: "")
                                            .build()
                                    )

                                    val billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build()

                                    helper.billingClient?.launchBillingFlow(activity, billingFlowParams)
                                }
                            }
                        }
                        else -> slideOutPanels()
                    }
                }
                13 -> {
                    // An existing subscription skips the plan picker and goes straight to the
                    // create panel.
                    val purchase = billingManager?.subPurchase()?.value

                    if (purchase != null) {
                        switchPanel(incCreate, direction = SlideDirection.LEFT)
                    } else {
                        switchPanel(incPlans, direction = SlideDirection.LEFT)
                    }
                }
                else -> {
                    // Every kind not matched above, including negative values and 14 or more,
                    // opens the forgot-password panel.
                    switchPanel(
                        incForgotPass,
                        direction = SlideDirection.LEFT
                    )
                }
            }
        }
    }
}
