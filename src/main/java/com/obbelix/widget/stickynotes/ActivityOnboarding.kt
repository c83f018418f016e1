/*
 * Runs an account and purchase screen built from stacked panel views (sign in, plans, create
 * account, forgot password, security question, reset password, details, delete, terms, privacy),
 * moving between them with sliding animations. onCreate must run first: it looks up every panel
 * and circle view, shares the NoteSyncRepository and StoreManager singletons, and starts observers
 * on their LiveData. It also queries product details, wires each button to a listener object built
 * with an integer code, and, for a logged-in user, opens a local Realm to watch WeeItem results.
 * onCreate parks the main containers 3000 px below the screen, and each onStart slides them back
 * in. slideOutPanels drops them again and hands the end of that motion to
 * OnboardingAnimationListener.
 */
package com.obbelix.widget.stickynotes

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.LiveData
import app.ui.callbacks.DispatchingCallback
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.obbelix.widget.stickynotes.data.WeeItem
import app.dispatch2.TaskRunnable
import utils.StoreManager
import app.widget.helpers.BillingListener
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import com.obbelix.widget.stickynotes.utils.hideKeyboard
import com.obbelix.widget.stickynotes.utils.showKeyboard
import com.obbelix.widget.stickynotes.utils.setSystemBarsTransparent
import insets.InsetsListener
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import app.listeners.CredentialsSubmitListener
import app.listeners.NoteToolClickListener
import app.listeners.ObserverAdapter
import app.listeners.OnboardingAnimationListener
import app.listeners.OnboardingButtonListener
import app.listeners.OnboardingClickListener
import app.listeners.OnboardingResultCallback
import app.listeners.OnboardingResultHandler
import listeners.ProgressRunnable
import app.listeners.RestoreStatusHandler
import app.listeners.SignInClickListener
import app.listeners.SlideDirection
import app.listeners.WeeItemSyncListener
import app.sync.NoteSyncRepository
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Also passes itself to the listener and callback classes it creates, so they can call back into
 * switchPanel, updatePlanButtons, setTextOnUi and the other public members.
 */
class ActivityOnboarding : AppCompatActivity() {
    /**
     * Stack of panels that were left through switchPanel with trackHistory set; the outgoing panel
     * is pushed just before currentPanel is replaced.
     */
    val previousPanels = ArrayList<View>()
    /**
     * Panel now on screen, or null before the first switchPanel call; switchPanel compares against
     * it to skip repeats and to decide whether to animate.
     */
    var currentPanel: View? = null
    /**
     * The panel fields are assigned from their include ids in onCreate; reading any of them before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var incSignIn: View
    lateinit var incPlans: View
    lateinit var incCreate: View
    lateinit var incForgotPass: View
    lateinit var incSecq: View
    lateinit var incResetPass: View
    lateinit var incDetails: View
    lateinit var incDelete: View
    lateinit var incTerms: View
    lateinit var incPrivacy: View
    /**
     * The circle views are assigned only near the end of onCreate, so animateColorCircles cannot
     * run before onCreate completes.
     */
    lateinit var colorYellow: View
    lateinit var colorBlue: View
    lateinit var colorGreen: View
    lateinit var colorPurple: View
    lateinit var fadedView: View
    lateinit var finger: View
    /**
     * Shared process-wide instance, fetched or created in onCreate and stored back into
     * NoteSyncRepository.instance.
     */
    var accountManager: NoteSyncRepository? = null
    /**
     * Same get-or-create pattern as accountManager, through StoreManager.instance.
     */
    var billingManager: StoreManager? = null
    /**
     * Within this class it is only written, by continueOnboarding; the listener classes receive
     * the activity and can reach it.
     */
    var isAnimating: Boolean = false
    /**
     * Starts at 2 (1 shl 1), which updatePlanButtons treats as the subscription case; 1 (1 shl 0)
     * is the one-time purchase case and any other value shows the sign-in label.
     */
    var planMode: Int = 1 shl 1

    /**
     * Distance in pixels used to park the main containers below the screen in onCreate and as the
     * start value of the button slide in onStart.
     */
    val offscreenOffset = 3000.0f
    /**
     * Non-null only while a non-empty local realm is held for the WeeItem query; onDestroy closes
     * it.
     */
    var realm: Realm? = null
    /**
     * Kept so animateColorCircles can tell whether a previous run is still playing.
     */
    var colorAnimatorSet: AnimatorSet? = null

    /**
     * One instance shared by the back buttons of the plans, forgot-password, security-question,
     * reset, create, terms, privacy and delete panels.
     */
    val backListener: OnboardingClickListener =
        OnboardingClickListener(
            this,
            5
        )


    /**
     * Drops the color card, sign-up wrapper, logo container and buttons by 3000 px over 500 ms
     * while the close button fades out. Only the buttons animation carries a listener, so whatever
     * follows the exit hangs on that animation ending.
     */
    fun slideOutPanels() {
        val colorCard = findViewById<View>(R.id.main_color_card)
        val signUpWrapper = findViewById<View>(R.id.main_signup_wrapper)
        val logoContainer = findViewById<View>(R.id.main_logo_container)
        val buttons = findViewById<View>(R.id.main_buttons)
        colorCard.animate().translationY(3000.0f).setDuration(500).setInterpolator(DecelerateInterpolator())
            .start()
        signUpWrapper.animate().translationY(3000.0f).setDuration(500).setInterpolator(DecelerateInterpolator())
            .start()
        logoContainer.animate().translationY(3000.0f).setDuration(500).setInterpolator(DecelerateInterpolator())
            .start()

        findViewById<View>(R.id.account_close).animate().alpha(0.0f).setDuration(500)
            .start()
        // An ObjectAnimator is used here instead of animate() so a listener with code 0 can be
        // attached; it also forces the start value to 0 rather than the current translation.
        val animator = ObjectAnimator.ofFloat(buttons, "translationY", 0.0f, 3000.0f)
        animator.setDuration(500)
        animator.setInterpolator(DecelerateInterpolator())
        animator.addListener(OnboardingAnimationListener(this, 0))
        animator.start()
    }


    /**
     * Rotates the four circles together. A call made while the previous set is still running is
     * ignored, so repeated triggers do not stack animations on the same views.
     */
    fun animateColorCircles(intro: Boolean) {
        val animatorSet = this.colorAnimatorSet
        if (animatorSet == null || !animatorSet.isRunning()) {
            val circle = this.colorYellow
            // Intro targets are fixed angles (145, 140, 165, 135) with fixed delays and durations.
            // Outside the intro, the delays come from Random.nextLong with bounds 0 and 300, and the
            // durations with bounds 500 and 800.
            val (first, second) = rotationRange(circle, if (intro) 145.0f else null)
            val view2 = this.colorYellow
            val animator = ObjectAnimator.ofFloat(view2, View.ROTATION, first, second)
            // Random.nextLong excludes its upper bound, so the random delays fall in 0..299 ms and
            // the random durations in 500..799 ms.
            animator.setStartDelay(if (intro) 400L else Random.nextLong(0L, 300L))
            animator.setDuration(if (intro) 2000L else Random.nextLong(500L, 800L))

            val view3 = this.colorBlue
            val (first2, second2) = rotationRange(view3, if (intro) 140.0f else null)
            val view4 = this.colorBlue
            val animator2 = ObjectAnimator.ofFloat(view4, View.ROTATION, first2, second2)
            animator2.setStartDelay(if (intro) 200L else Random.nextLong(0L, 300L))
            animator2.setDuration(if (intro) 1500L else Random.nextLong(500L, 800L))

            val view5 = this.colorGreen
            val (first3, second3) = rotationRange(view5, if (intro) 165.0f else null)
            val view6 = this.colorGreen
            val animator3 =
                ObjectAnimator.ofFloat(view6, View.ROTATION, first3, second3)
            animator3.setStartDelay(if (intro) 600L else Random.nextLong(0L, 300L))
            animator3.setDuration(if (intro) 1000L else Random.nextLong(500L, 800L))

            val view7 = this.colorPurple
            val (from, to) = rotationRange(view7, if (intro) 135.0f else null)
            val view8 = this.colorPurple
            val animator4 =
                ObjectAnimator.ofFloat(view8, View.ROTATION, from, to)
            animator4.setStartDelay(if (intro) 0L else Random.nextLong(0L, 300L))
            animator4.setDuration(if (intro) 1500L else Random.nextLong(500L, 800L))

            // A new set replaces the old one on every accepted call. In the intro the longest
            // branch is yellow, 400 ms delay plus 2000 ms, so the set runs for 2400 ms before
            // another call is accepted.
            this.colorAnimatorSet = AnimatorSet()
            val set = this.colorAnimatorSet
            // The four animators start together, and each still waits for its own start delay.
            set?.playTogether(animator, animator2, animator3, animator4)
            val set2 = this.colorAnimatorSet
            // An interpolator set on the AnimatorSet is passed to every child animator, replacing
            // each child's own.
            set2?.setInterpolator(DecelerateInterpolator())
            val set3 = this.colorAnimatorSet
            set3?.start()
        }
    }


    /**
     * Formats the stored last-sync time with the pattern month abbreviation, two-digit day, year
     * and 12-hour time. Locale.US keeps the month names in English on any device, and a stored
     * value of 0 or less shows the current time instead.
     */
    fun getLastSyncText(): String {
        val timestamp =
            this.getSharedPrefsV6().getLong("last_time_sync", 0L)
        val now = Date()
        val date = if ((timestamp > 0L)) Date(timestamp) else now
        return SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US).format(date)
    }

    /**
     * Reads the billing LiveData values as they are at call time and does not observe them, so it
     * has to be called again whenever a purchase or the purchase state changes. For example,
     * planMode 2 with a non-null subscription purchase gives an empty price, the syncing label, a
     * non-clickable button and alpha 0.3.
     */
    fun updatePlanButtons() {
        val membersSection = this.incPlans
        val monthlyPrice = membersSection.findViewById<TextView>(R.id.plans_month_price)
        val purchaseBtn = this.incPlans.findViewById<TextView>(R.id.plans_button_continue)

        var memberPurchase: Purchase? = null
        // The price shown is copied from the hidden price text views, plans_month_price_text or
        // plans_lifetime_price_text, which onCreate passes to OnboardingResultCallback observers.
        when (this.planMode) {
            (1 shl 1) -> {
                val currentBilling = this.billingManager
                var currentSub: Purchase? = null
                if (currentBilling != null) {
                    // A null StoreManager, a null LiveData and a null value all end in the same
                    // not-purchased branch.
                    val liveData = currentBilling.subPurchase()
                    if (liveData != null) {
                        currentSub = liveData.value as Purchase?
                    } else {
                        currentSub = null
                    }
                } else {
                    currentSub = null
                }

                if (currentSub != null) {
                    // An existing subscription blanks the price and dims the button to 0.3 so it
                    // reads as disabled.
                    monthlyPrice.setText("")
                    purchaseBtn.setText(R.string.syncing)
                    purchaseBtn.setClickable(false)
                    purchaseBtn.setAlpha(0.3f)
                } else {
                    val monthlyText = this.incPlans
                    monthlyPrice.setText(
                        monthlyText.findViewById<TextView>(R.id.plans_month_price_text).getText()
                    )
                    purchaseBtn.setClickable(true)
                    purchaseBtn.setText(R.string.plans_purchase_monthly)
                    purchaseBtn.setAlpha(1.0f)
                }
            }

            (1 shl 0) -> {
                val biID = this.billingManager
                if (biID != null) {
                    val liveData2 = biID.iapPurchase()
                    if (liveData2 != null) {
                        memberPurchase = liveData2.value as Purchase?
                    } else {
                        memberPurchase = null
                    }
                } else {
                    memberPurchase = null
                }

                if (memberPurchase != null) {
                    monthlyPrice.setText("")
                    purchaseBtn.setText(R.string.plans_purchased_button)
                    purchaseBtn.setClickable(false)
                    purchaseBtn.setAlpha(0.3f)
                } else {
                    val monthlyText = this.incPlans
                    monthlyPrice.setText(
                        monthlyText.findViewById<TextView>(R.id.plans_lifetime_price_text)
                            .getText()
                    )
                    purchaseBtn.setText(R.string.app_password_title)
                    purchaseBtn.setClickable(true)
                    purchaseBtn.setAlpha(1.0f)
                }
            }

            else -> {
                monthlyPrice.setText("")
                purchaseBtn.setText(this.getString(R.string.plans_button_sign_in))
                purchaseBtn.setClickable(true)
                purchaseBtn.setAlpha(1.0f)
            }
        }

        // The already-enabled control depends on the purchase state alone, whatever planMode is.
        val checkAlreadyEnabledButton = this.incPlans
            .findViewById<View>(R.id.plans_alreadyenabled)
        val biChecked = this.billingManager
        var member: Int? = null
        if (biChecked != null) {
            val liveData3 = biChecked.getPurchaseState()
            if (liveData3 != null) {
                member = liveData3.value as Int?
            }
        }

        // A state of null or 0 makes the control visible and clickable. Any other value sets alpha
        // 0 and turns clicks off, but the view still takes its space in the layout.
        val shouldHideChecked =
            if ((member == null || member == 0)) true else false
        checkAlreadyEnabledButton.setClickable(shouldHideChecked)
        checkAlreadyEnabledButton.setAlpha(if (!shouldHideChecked) 0.0f else 1.0f)
    }


    /**
     * Posts the update through runOnUiThread, so callers on background threads, such as network
     * callbacks, can use it.
     */
    fun setTextOnUi(textView: TextView?, text: String) {
        this.runOnUiThread(TaskRunnable(13, textView, text))
    }

    /**
     * Same UI-thread hand-off as setTextOnUi, for showing or hiding a container and its spinner
     * together.
     */
    fun setProgressOnUi(container: View?, spinner: ProgressBar?, show: Boolean) {
        this.runOnUiThread(ProgressRunnable(container, spinner, show))
    }

    /**
     * After a sign-up the screen moves on like after a sign-in: the signed-in state that follows
     * slides the panels out (see OnboardingResultHandler).
     */
    fun continueOnboarding() {
        isAnimating = true
    }


    /**
     * Shows panel and slides it in from the side opposite the direction in which the current panel
     * leaves; it also updates the bottom actions and the keyboard. Passing the panel already shown
     * does nothing, and null == null counts as the same panel.
     */
    fun switchPanel(
        panel: View?,
        clearFields: Boolean = false,
        direction: SlideDirection = SlideDirection.LEFT,
        trackHistory: Boolean = true
    ) {
        if (panel == this.currentPanel) return
        // The create and reset panels reuse the email and password ids, so each lookup is scoped
        // to its panel to reach the right field.
        if (clearFields) {
            val secondContainer = this.incSignIn
            secondContainer.findViewById<EditText>(R.id.account_sign_in_email).getText().clear()
            val memberContainer3 = this.incSignIn
            memberContainer3.findViewById<EditText>(R.id.account_sign_in_password).getText()
                .clear()
            val secondContainer2 = this.incCreate
            secondContainer2.findViewById<EditText>(R.id.account_sign_in_email).getText().clear()
            val memberContainer2 = this.incCreate
            memberContainer2.findViewById<EditText>(R.id.account_secq_password)
                .getText().clear()
            val secondContainer3 = this.incCreate
            secondContainer3.findViewById<EditText>(R.id.account_secq_password_confirm).getText()
                .clear()
            val secondContainer4 = this.incResetPass
            secondContainer4.findViewById<EditText>(R.id.account_secq_password).getText().clear()
            val memberContainer = this.incResetPass
            memberContainer.findViewById<EditText>(R.id.account_secq_password_confirm).getText()
                .clear()
        }

        // The nullable lookup covers panels whose layout has no status message view.
        val currentPanel = this.currentPanel
        if (currentPanel != null) {
            val textView = currentPanel.findViewById<TextView?>(R.id.account_status_message)
            textView?.setText("")
        }

        // Made visible before it moves, so the slide-in is seen and a panel left INVISIBLE or GONE
        // earlier still shows.
        if (panel != null) {
            panel.visibility = View.VISIBLE
        }

        val current = this.currentPanel
        // On the first call there is no current panel, so nothing is animated and no history is
        // pushed; the panel simply appears at its present translation.
        if (current != null) {
            // With a multiplier of 1, the old panel moves from 0 to +1000 px and the new one
            // starts at -1000 px and slides to 0, both in 300 ms.
            val outAnimator = ObjectAnimator.ofFloat(
                current,
                "translationX",
                0.0f,
                direction.multiplier * 1000.0f
            )
            outAnimator.setDuration(300)
            outAnimator.addListener(OnboardingAnimationListener(current, 2))
            outAnimator.start()

            if (panel != null) {
                // Set right away so the incoming panel does not show at its old position for a
                // frame before the animation starts.
                panel.setTranslationX((direction.multiplier * -1) * 1000.0f)
            }

            panel?.animate()?.translationX(0.0f)?.setDuration(300)?.start()

            if (trackHistory) {
                val prev = this.currentPanel
                // Cannot fail here, because this branch runs only when currentPanel is non-null
                // and it has not been reassigned yet.
                checkNotNull(prev)
                this.previousPanels.add(prev)
            }
        }

        // Assigned after the animations so the outgoing panel can still be read and pushed onto
        // previousPanels above.
        this.currentPanel = panel
        if (panel != null) {
            panel.hideKeyboard(this)
        }

        // The recover button slides up to 0 only on the plans panel. Elsewhere it moves down 100
        // px, and only when it is at 0, so an animation already under way is not restarted.
        val socialButtonsContainer = findViewById<View>(R.id.action_recover_button)
        val manPlans = this.incPlans
        if (panel == manPlans) {
            socialButtonsContainer.animate().translationY(0.0f).setDuration(300).start()
        } else if (socialButtonsContainer.getTranslationY() == 0.0f) {
            socialButtonsContainer.animate().translationY(100.0f).setDuration(300)
                .start()
        }

        val secondContainerChecked = findViewById<View>(R.id.action_create_account)
        val memberContainerChecked = findViewById<View>(R.id.action_privacy_policy)
        val incTerms = this.incTerms
        // The terms and privacy panels hide the create-account and privacy-policy actions.
        // INVISIBLE keeps their space, so the layout does not jump.
        if (panel == incTerms) {
            secondContainerChecked.visibility = View.INVISIBLE
            memberContainerChecked.visibility = View.INVISIBLE
        } else {
            val incPrivacy = this.incPrivacy
            if (panel == incPrivacy) {
                secondContainerChecked.visibility = View.INVISIBLE
                memberContainerChecked.visibility = View.INVISIBLE
            } else {
                secondContainerChecked.visibility = View.VISIBLE
                memberContainerChecked.visibility = View.VISIBLE
            }
        }

        val incForgotPass = this.incForgotPass
        if (panel == incForgotPass) {
            // The non-null assertion holds because panel has just compared equal to a lateinit
            // panel view.
            val focusView =
                panel!!.findViewById<View>(R.id.account_sign_in_email)
            focusView.showKeyboard(this)
        }

        val incSecq = this.incSecq
        if (panel == incSecq) {
            val focusView =
                panel!!.findViewById<View>(R.id.account_secq_answer)
            focusView.showKeyboard(this)
        }

        val incResetPass = this.incResetPass
        if (panel == incResetPass) {
            val focusView =
                panel!!.findViewById<View>(R.id.account_secq_password)
            focusView.showKeyboard(this)
        }
    }

    /**
     * Order matters: the content view comes before every lookup, the panels before the first
     * switchPanel, and the containers are moved offscreen last so onStart can bring them back.
     */
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        enableEdgeToEdge()
        getColor(R.color.default_bg)
        setSystemBarsTransparent()
        // 48 and 32 are the Configuration night-mode mask and the night-yes value, so this is true
        // only when the night theme is active.
        val isNightMode = (resources.configuration.uiMode and 48) == 32

        // Status bar icons are never drawn in the light style
        // Light status bar icons are turned off in two ways: by clearing the legacy decor-view
        // flag, and by calling setSystemBarsAppearance with mask 8, which is the light-status-bars
        // bit.
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false

        // Navigation bar icons follow the night mode
        // In day theme, both the legacy flag and appearance bit 16 (light navigation bars) are
        // set. In night theme, both are cleared.
        insetsController.isAppearanceLightNavigationBars = !isNightMode

        // Every findViewById below depends on this layout having been inflated first.
        this.setContentView(R.layout.main)
        // Back slides the panels out and closes the screen.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back does not finish the activity directly; it starts the same exit animation as
                // the close actions.
                override fun handleOnBackPressed() = slideOutPanels()
            }
        )

        this.incSignIn = this.findViewById<View>(R.id.incSignIn)
        this.incPlans = this.findViewById<View>(R.id.incPlans)
        this.incCreate = this.findViewById<View>(R.id.incCreate)
        this.incForgotPass = this.findViewById<View>(R.id.incForgotPass)
        this.incSecq = this.findViewById<View>(R.id.incSecq)
        this.incResetPass = this.findViewById<View>(R.id.incResetPass)
        this.incDetails = this.findViewById<View>(R.id.incDetails)
        this.incDelete = this.findViewById<View>(R.id.incDelete)
        this.incTerms = this.findViewById<View>(R.id.incTerms)
        this.incPrivacy = this.findViewById<View>(R.id.incPrivacy)

        val closeButton = this.findViewById<View>(R.id.account_close)
        // The close button gets its own insets handling, because edge-to-edge drawing lets content
        // reach under the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(
            closeButton,
            InsetsListener(this, 5)
        )

        // Get-or-create: an existing repository is reused, otherwise one is made and published
        // through NoteSyncRepository.instance for later screens.
        var repository = NoteSyncRepository.instance
        if (repository == null) {
            repository = NoteSyncRepository()
        }
        NoteSyncRepository.instance = repository
        this.accountManager = repository
        var billing = StoreManager.instance
        if (billing == null) {
            billing = StoreManager()
        }
        StoreManager.instance = billing
        this.billingManager = billing

        val accountInstance = this.accountManager
        val accountData: LiveData<*>? =
            if (accountInstance != null) accountInstance.getAuthStateLiveData() else null
        // The sign-in panel is shown only when no auth state value exists yet. With a value
        // present, no panel is chosen here and the auth observer registered below receives it.
        if (accountData == null || accountData.value == null) {
            val secondContainerCheck = this.incSignIn
            this.switchPanel(secondContainerCheck, false, SlideDirection.LEFT, true)
        }

        val synced = this.accountManager
        if (synced != null) {
            val liveData = synced.getAuthStateLiveData()
            if (liveData != null) {
                // Tied to this activity's lifecycle, so updates stop after onDestroy without a
                // manual removal.
                liveData.observe(
                    this,
                    ObserverAdapter(
                        OnboardingResultHandler(
                            this,
                            0
                        ) as (Any?) -> Unit, 2)
                )
            }
        }

        val subscriptionStore = this.billingManager
        if (subscriptionStore != null) {
            // Requests details for the subscription product, type "subs"; the one-time product
            // follows with type "inapp". Both answers arrive asynchronously in BillingListener,
            // told apart by the codes 0 and 1.
            val productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.obbelix.sub.weenote.sync")
                                .setProductType("subs")
                                .build())
                )
                .build()
            // When the store has no billing client yet, the query is skipped without any retry
            // from this screen.
            val billingClient = subscriptionStore.billingClient
            if (billingClient != null) {
                billingClient.queryProductDetailsAsync(
                    productDetailsParams,
                    BillingListener(subscriptionStore, 0)
                )
            }
        }

        val fullVersionStore = this.billingManager
        if (fullVersionStore != null) {
            val productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.obbelix.stickynotes.ext.full")
                                .setProductType("inapp")
                                .build())
                )
                .build()
            val billingClient = fullVersionStore.billingClient
            if (billingClient != null) {
                billingClient.queryProductDetailsAsync(
                    productDetailsParams,
                    BillingListener(fullVersionStore, 1)
                )
            }
        }

        // These text views are passed to the purchase and product-detail observers, and
        // updatePlanButtons later copies their text into the visible price.
        val secondContainerCheck2 = this.incPlans
        val purchaseAmountMain =
            secondContainerCheck2.findViewById<TextView>(R.id.plans_lifetime_price_text)
        val secondContainer2 = this.incPlans
        val purchaseAmount =
            secondContainer2.findViewById<TextView>(R.id.plans_month_price_text)

        val billingChecked = this.billingManager
        if (billingChecked != null) {
            // The subscription and one-time purchase observers each get a different price view and
            // code, so one callback class serves both.
            val liveData2 = billingChecked.subPurchase()
            if (liveData2 != null) {
                liveData2.observe(
                    this,
                    ObserverAdapter(
                        OnboardingResultCallback(
                            purchaseAmount,
                            this,
                            0
                        ), 2)
                )
            }
        }

        val memberDetails = this.billingManager
        if (memberDetails != null) {
            val liveData3 = memberDetails.iapPurchase()
            if (liveData3 != null) {
                liveData3.observe(
                    this,
                    ObserverAdapter(
                        OnboardingResultCallback(
                            purchaseAmountMain,
                            this,
                            1
                        ), 2)
                )
            }
        }

        val biMember = this.billingManager
        if (biMember != null) {
            // This value is itself a LiveData. It is observed only if it is already set at this
            // moment; one assigned later is not picked up by this screen.
            val liveData4 =
                biMember.secondaryProductDetails.value
            if (liveData4 != null) {
                liveData4.observe(
                    this,
                    ObserverAdapter(OnboardingResultCallback(this, purchaseAmountMain, 2), 2)
                )
            }
        }

        val secondContainerCheck3 = this.billingManager
        if (secondContainerCheck3 != null) {
            val liveData5 =
                secondContainerCheck3.primaryProductDetails.value
            if (liveData5 != null) {
                liveData5.observe(
                    this,
                    ObserverAdapter(OnboardingResultCallback(this, purchaseAmount, 3), 2)
                )
            }
        }

        val biMemberChecked = this.billingManager
        if (biMemberChecked != null) {
            val liveData6 = biMemberChecked.billingMessage()
            if (liveData6 != null) {
                liveData6.observe(
                    this,
                    ObserverAdapter(
                        OnboardingResultHandler(
                            this,
                            1
                        ) as (Any?) -> Unit,
                        2
                    )
                )
            }
        }

        // The apply-purchase view starts hidden; the restore-progress observer receives it along
        // with the recover button.
        val maybeRestorePurchases = this.findViewById<View>(R.id.action_apply_purchase)

        maybeRestorePurchases.setVisibility(View.GONE)
        val recoverButton = this.findViewById<View>(R.id.action_recover_button)

        val recoverInstance = this.billingManager
        if (recoverInstance != null) {
            val recoverData = recoverInstance.restoreProgress()
            if (recoverData != null) {
                recoverData.observe(
                    this,
                    ObserverAdapter(
                        RestoreStatusHandler(
                            maybeRestorePurchases,
                            recoverButton,
                            this,
                            0
                        ) as (Any?) -> Unit, 2
                    )
                )
            }
        }

        // The logo and the close button share one listener instance.
        val closeListener = OnboardingClickListener(this, 6)
        this.findViewById<ImageView>(R.id.main_logo).setOnClickListener(closeListener)
        this.findViewById<View>(R.id.account_close)
            .setOnClickListener(closeListener)
        this.findViewById<View>(R.id.action_sign_in)
            .setOnClickListener(OnboardingClickListener(this, 7))
        this.findViewById<View>(R.id.action_create_account).setOnClickListener(
            OnboardingClickListener(this, 8)
        )
        recoverButton.setOnClickListener(
            OnboardingClickListener(
                this,
                9
            )
        )
        this.findViewById<View>(R.id.action_privacy_policy).setOnClickListener(
            OnboardingClickListener(
                this,
                10
            )
        )

        val secondContainerCheck5 = this.incPlans
        // The plans spinner starts hidden, like the spinners of the other panels set up below.
        secondContainerCheck5.findViewById<View>(R.id.account_progress).setVisibility(View.GONE)
        val incPlans4 = this.incPlans
        val planContainer1 =
            incPlans4.findViewById<View>(R.id.account_status_back)
        planContainer1.setOnClickListener(backListener)
        // One listener instance serves all three plan buttons; it receives the clicked view on
        // each click.
        val planButtonListener = OnboardingClickListener(this, 11)
        val incPlans3 = this.incPlans
        incPlans3.findViewById<View>(R.id.btn_plan_pro)
            .setOnClickListener(planButtonListener)
        val incPlans2 = this.incPlans
        incPlans2.findViewById<View>(R.id.btn_plan_personal)
            .setOnClickListener(planButtonListener)
        val incPlans1 = this.incPlans
        incPlans1.findViewById<View>(R.id.btn_plan_free)
            .setOnClickListener(planButtonListener)
        val incPlans = this.incPlans
        incPlans.findViewById<View>(R.id.plans_button_continue).setOnClickListener(
            OnboardingClickListener(
                this,
                12
            )
        )

        val incSignIn2 = this.incSignIn
        incSignIn2.findViewById<View>(R.id.account_sign_in_back).setOnClickListener(
            OnboardingClickListener(
                this,
                13
            )
        )
        val incSignIn1 = this.incSignIn
        incSignIn1.findViewById<View>(R.id.account_sign_in_forgot_password)
            .setOnClickListener(OnboardingClickListener(this, 14))
        val incSignIn = this.incSignIn
        val emailField = incSignIn.findViewById<EditText>(R.id.account_sign_in_email)
        val passwordField =
            this.incSignIn
                .findViewById<EditText>(R.id.account_sign_in_password)
        val loginStatusText =
            this.incSignIn.findViewById<TextView>(
                R.id.account_status_message
            )
        val loginNotice =
            this.incSignIn.findViewById<TextView>(
                R.id.account_sign_in_notice
            )
        val loginSpinner2 =
            this.incSignIn.findViewById<ProgressBar>(
                R.id.account_progress
            )

        // Starting state for the sign-in panel: no spinner, notice hidden but keeping its space,
        // empty status text.
        loginSpinner2.setVisibility(View.GONE)
        loginNotice.setVisibility(View.INVISIBLE)
        loginStatusText.setText("")

        val submitButton =
            this.incSignIn
                .findViewById<View>(R.id.account_sign_in_button_sign_in)
        // The listener gets the input fields and the status, notice and spinner views so it can
        // read credentials and report progress on this panel.
        submitButton.setOnClickListener(
            SignInClickListener(
                emailField,
                passwordField,
                loginStatusText,
                this,
                loginNotice,
                loginSpinner2
            )
        )

        val socialBackButton1 = this.incForgotPass
        socialBackButton1.findViewById<View>(R.id.account_status_back).setOnClickListener(
            backListener
        )
        val socialSpinner8 = this.incForgotPass
        val socialSpinnerProgress8 = socialSpinner8.findViewById<ProgressBar>(
            R.id.account_progress
        )
        socialSpinnerProgress8.setVisibility(View.GONE)
        val socialStatus =
            this.incForgotPass.findViewById<TextView>(
                R.id.account_status_message
            )
        socialStatus.setText("")
        val forgotPasswordButton = this.incForgotPass
        forgotPasswordButton.findViewById<View>(R.id.account_forgot_password_next)
            .setOnClickListener(OnboardingButtonListener(this, socialSpinnerProgress8, socialStatus, 0b10))

        val secqBackButton = this.incSecq
        secqBackButton.findViewById<View>(R.id.account_status_back).setOnClickListener(
            backListener
        )
        val secqSpinner = this.incSecq
        val secqSpinnerProgress = secqSpinner.findViewById<ProgressBar>(R.id.account_progress)
        secqSpinnerProgress.setVisibility(View.GONE)
        val secqStatus =
            this.incSecq.findViewById<TextView>(
                R.id.account_status_message
            )
        secqStatus.setText("")
        val secqNextButton = this.incSecq
        secqNextButton.findViewById<View>(R.id.account_forgot_password_next).setOnClickListener(
            OnboardingButtonListener(this, secqStatus, secqSpinnerProgress)
        )

        val resetPasswordBackButton = this.incResetPass
        resetPasswordBackButton.findViewById<View>(R.id.account_status_back)
            .setOnClickListener(backListener)
        val resetStatusText = this.incResetPass
            .findViewById<TextView>(R.id.account_status_message)
        val resetProgress = this.incResetPass.findViewById<
                ProgressBar>(R.id.account_progress)
        resetStatusText.setText("")
        resetProgress.setVisibility(View.GONE)
        val resetChangeButton = this.incResetPass
        resetChangeButton.findViewById<View>(R.id.account_forgot_password_change_password).setOnClickListener(
            OnboardingButtonListener(this, resetProgress, resetStatusText, 0)
        )

        val createBackButton = this.incCreate
        createBackButton.findViewById<View>(R.id.account_create_back)
            .setOnClickListener(backListener)
        val createSocialLogin = this.incCreate
        val createSocialContainer = createSocialLogin
            .findViewById<View>(R.id.account_main_social_login)
        createSocialContainer.setOnClickListener(
            OnboardingClickListener(
                this,
                4
            )
        )
        val createEmailField = this.incCreate
        val createEmailInput = createEmailField.findViewById<EditText>(R.id.account_sign_in_email)
        val createPasswordField = this.incCreate
        val createPasswordInput =
            createPasswordField.findViewById<EditText>(R.id.account_secq_password)
        val createSecqField = this.incCreate
        val createSecqInput =
            createSecqField.findViewById<EditText>(R.id.account_secq_password_confirm)
        val createStatusText = this.incCreate
            .findViewById<TextView>(R.id.account_status_message)
        val createNotice1Text = this.incCreate
            .findViewById<TextView>(R.id.account_sign_in_status_notice1)
        val createNotice2Text = this.incCreate
            .findViewById<TextView>(R.id.account_sign_in_status_notice2)
        val createSpinner = this.incCreate.findViewById<ProgressBar>(
            R.id.account_progress
        )
        val createSign1 = this.incCreate
            .findViewById<TextView>(R.id.account_sign_in_create_account)
        createStatusText.setText("")
        createSpinner.setVisibility(View.GONE)

        val accountRepository = this.accountManager

        // With a signed-in sync user, the create panel works as a change-password form: social
        // login hidden, email filled from the account and locked, and a different notice shown.
        if ((accountRepository != null) && (accountRepository.getSyncUser() != null)) {
            createSign1.setText(getString(R.string.change_password_account))
            createSocialContainer.setVisibility(View.GONE)
            val accountManagerChecked = this.accountManager
            val email = accountManagerChecked?.getUserEmail()
            createEmailInput.setText(email)


            createEmailInput.setEnabled(false)
            val createSecondaryNoticeLabel = this.incCreate
            val secondaryNoticeLabel =
                createSecondaryNoticeLabel.findViewById<TextView>(R.id.account_sign_in_text_notice2)
            secondaryNoticeLabel.setText(getString(R.string.account_create_account_notice_2_forget_password))
        }

        // Connected in both cases; the label and the disabled email field are all that mark the
        // change-password mode.
        createSign1.setOnClickListener(
            CredentialsSubmitListener(
                createEmailInput,
                createPasswordInput,
                createSecqInput,
                createNotice1Text,
                createNotice2Text,
                this,
                createStatusText,
                createSpinner
            )
        )


        val termsBackButton = this.incTerms
        termsBackButton.findViewById<View>(R.id.account_status_back)
            .setOnClickListener(backListener)
        val termsConfirmButton = this.incTerms
        termsConfirmButton.findViewById<View>(R.id.account_terms_confirm)
            .setOnClickListener(OnboardingClickListener(this, 3))
        val privacyBackButton = this.incPrivacy
        privacyBackButton.findViewById<View>(R.id.account_status_back)
            .setOnClickListener(backListener)


        val logOutButton =
            this.incDetails.findViewById<View>(R.id.account_enable_button)
        // The details panel buttons use OnboardingClickListener codes 0, 1 and 2, the last one
        // being connected after the sync-state observer.
        logOutButton.setOnClickListener(OnboardingClickListener(this, 0))
        val deleteButton =
            this.incDetails.findViewById<View>(R.id.account_delete)
        deleteButton.setOnClickListener(OnboardingClickListener(this, 0b1))
        val syncAllButton =
            this.incDetails.findViewById<View>(R.id.account_logout_button)
        val detailsStatusText =
            this.incDetails.findViewById<TextView>(
                R.id.account_status_message
            )
        val detailsProgress =
            this.incDetails.findViewById<View>(R.id.account_progress)
        val syncText =
            this.incDetails.findViewById<TextView>(
                R.id.account_sync_text
            )

        val syncRepository = this.accountManager
        if (syncRepository != null) {
            val liveData7 = syncRepository.getSyncStateLiveData()
            if (liveData7 != null) {
                // The sync observer receives the sync button, progress view, sync text and status
                // text, so it can update the whole details panel from one state value.
                liveData7.observe(
                    this,
                    ObserverAdapter(
                        OnboardingResultCallback(
                            syncAllButton,
                            detailsProgress,
                            syncText,
                            this,
                            detailsStatusText
                        ), 2
                    )
                )
            }
        }

        syncAllButton.setOnClickListener(OnboardingClickListener(this, 0b10))
        val biNewChecked = this.accountManager
        // Counts as logged in only when the repository exists and its mongoUser has a non-null
        // login.
        val isLoggedIn = (if ((biNewChecked != null) && (biNewChecked.mongoUser.login != null)) 1 else 0)
        val syncStatusContainer =
            this.incDetails.findViewById<RelativeLayout>(R.id.version_sync)
        // The sync container starts hidden in every branch. Only syncStatusCallback receives it to show
        // later.
        if (isLoggedIn == 0) {
            syncStatusContainer.setVisibility(View.GONE)
        } else {
            val accountInstanceSecond = this.accountManager
            this.realm =
                if (accountInstanceSecond != null) NoteSyncRepository.openLocalRealm() else null
            val accountRealm1 = this.realm
            // When openLocalRealm gives null, or the realm is empty, the realm is closed and the field
            // cleared so onDestroy does not close it again.
            if ((accountRealm1 == null) || accountRealm1.isEmpty) {
                syncStatusContainer.setVisibility(View.GONE)
                val realmInstanceDetected = this.realm
                if (realmInstanceDetected != null) {
                    realmInstanceDetected.close()
                }
                this.realm = null
            } else {
                syncStatusContainer.setVisibility(View.GONE)
                val syncStatusCallback = DispatchingCallback(2, this, syncStatusContainer)
                val realmInstance = this.realm
                // findAllAsync returns results that start empty and load in the background; the
                // change listener fires when the first load finishes and again on every later
                // change to WeeItem rows.
                val weeItems =
                    if (realmInstance != null) realmInstance.where(WeeItem::class.java).findAllAsync() else null

                if (weeItems == null) {
                    syncStatusCallback.invoke(null)
                } else {
                    // The listener stays registered as long as the realm is open, and onDestroy
                    // closes that realm.
                    weeItems.addChangeListener(
                        WeeItemSyncListener(
                            weeItems,
                            syncStatusCallback,
                            this,
                            0
                        ) as OrderedRealmCollectionChangeListener<RealmResults<WeeItem>>
                    )
                }
            }
        }

        val deleteBackButton = this.incDelete
        deleteBackButton.findViewById<View>(R.id.account_status_back)
            .setOnClickListener(backListener)
        val passwordInput =
            this.incDelete.findViewById<EditText>(R.id.account_password)
        val deleteProgress =
            this.incDelete.findViewById<ProgressBar>(R.id.account_progress)
        val deleteStatusText =
            this.incDelete.findViewById<TextView>(R.id.account_status_message)
        deleteStatusText.setText("")
        deleteProgress.setVisibility(View.GONE)
        val deleteAccountButton = this.incDelete
        deleteAccountButton.findViewById<View>(R.id.account_delete_account_button)
            .setOnClickListener(
                NoteToolClickListener(
                    passwordInput,
                    this,
                    deleteStatusText,
                    deleteProgress,
                    0
                )
            )
        // Assigned this late, so nothing earlier in onCreate may start the circle animation.
        this.colorYellow = this.findViewById<View>(R.id.main_yellow)
        this.colorBlue = this.findViewById<View>(R.id.main_blue)
        this.colorGreen = this.findViewById<View>(R.id.main_green)
        this.colorPurple = this.findViewById<View>(R.id.main_purple)
        this.fadedView = this.findViewById<View>(R.id.main_faded_view)
        this.finger = this.findViewById<View>(R.id.main_finger)
        val fadedContainer = this.fadedView
        // The faded overlay starts fully transparent.
        fadedContainer.setAlpha(0.0f)

        val createColorCard = this.findViewById<View>(R.id.main_color_card)
        val signUpWrapper = this.findViewById<View>(R.id.main_signup_wrapper)
        val logoContainer = this.findViewById<View>(R.id.main_logo_container)
        val buttons = this.findViewById<View>(R.id.main_buttons)

        // An initView extra of 1 opens directly on the plans panel, with its back button hidden
        // and not clickable, so that panel has no back route; a missing extra gives 0.
        val initView = this.getIntent().getIntExtra("initView", 0)
        if (initView == 1) {
            val incPlans8 = this.incPlans
            this.switchPanel(incPlans8, false, SlideDirection.LEFT, true)
            val incPlans7 = this.incPlans
            val planContainer2 = incPlans7.findViewById<View>(R.id.account_status_back)
            planContainer2.setClickable(false)
            planContainer2.setVisibility(View.INVISIBLE)
        } else {
            val accountManagerSecond = this.accountManager
            if ((accountManagerSecond != null) && accountManagerSecond.hasSession()) {
                // 1 is the portrait orientation constant. The card height is 600 dp in pixels, for
                // example 1650 px at density 2.75, truncated by toInt.
                if (this.resources.configuration.orientation == 1) {
                    val displayMetrics = this.resources.displayMetrics
                    val displayedMaxHeight = displayMetrics.heightPixels
                    val cardLayoutParams = createColorCard.getLayoutParams()
                    val currentCardHeight = (600 * displayMetrics.density).toInt()
                    cardLayoutParams.height = currentCardHeight
                    createColorCard.setLayoutParams(cardLayoutParams)
                }
            }
        }

        // Parks all four containers offscreen before the first frame, so the onStart animations
        // bring them in from below rather than jumping.
        createColorCard.setTranslationY(this.offscreenOffset)
        signUpWrapper.setTranslationY(this.offscreenOffset)
        logoContainer.setTranslationY(this.offscreenOffset)
        buttons.setTranslationY(this.offscreenOffset)
    }


    /**
     * Closes the realm kept for the WeeItem query; the field is non-null only when onCreate kept a
     * non-empty realm open.
     */
    override fun onDestroy() {
        super.onDestroy()
        val realm1 = this.realm
        if (realm1 != null) {
            realm1.close()
        }
    }

    /**
     * Runs on every start, so coming back to this activity replays the slide-in. The three
     * containers animate from wherever they are to 0, and the buttons restart from the full
     * offscreen offset.
     */
    override fun onStart() {
        super.onStart()

        val mainColorCard = this.findViewById<View>(R.id.main_color_card)
        val signUpWrapper = this.findViewById<View>(R.id.main_signup_wrapper)
        val logoContainer = this.findViewById<View>(R.id.main_logo_container)
        val buttons = this.findViewById<View>(R.id.main_buttons)

        restoreTranslation(mainColorCard)
        restoreTranslation(signUpWrapper)
        restoreTranslation(logoContainer)

        val animator = ObjectAnimator.ofFloat(
            buttons,
            "translationY",
            this.offscreenOffset,
            0.0f
        )
        animator.setDuration(500)
        animator.setInterpolator(DecelerateInterpolator())
        // Only the buttons animation carries a listener, with code 1, here as well, so the end of
        // the entry is tied to that one animation.
        animator.addListener(OnboardingAnimationListener(this, 1))
        animator.start()
    }

    companion object {
        /**
         * Animates from the current translation to 0 over 500 ms, so a view already at 0 does not
         * visibly move.
         */
        fun restoreTranslation(view: View) {
            view.animate().translationY(0.0f).setDuration(500)
                .setInterpolator(DecelerateInterpolator()).start()
        }

        const val defaultState: Int = 0b0 // 0


        /**
         * With forcedTo set, the rotation runs from 0 to that fixed angle, so an intro always
         * restarts from upright. Without it, the rotation starts at the view's current rotation
         * and the end comes from Random.nextInt with bounds 50 below and 50 above the rotation truncated
         * to an int. For example, 37.8 gives bounds -13 and 87.
         */
        fun rotationRange(circle: View, forcedTo: Float?): Pair<Float, Float> {
            val from = if ((forcedTo != null)) 0.0f else circle.getRotation()
            // Random.nextInt excludes its upper bound, so in the 37.8 case the end angle falls in
            // -13..86.
            val to = if ((forcedTo != null)) forcedTo else Random.nextInt(
                circle.getRotation().toInt() - 50,
                circle.getRotation().toInt() + 50
            ).toFloat()
            return Pair(from, to)
        }
    }
}
