/*
 * Lays out ActivityOnboarding around the system bars and the keyboard each time insets are
 * dispatched. The bottom bar and top panel margins grow by the bar insets, the panels container
 * gets bottom padding for the keyboard, and in one case the top panel's height is set. Every dp
 * value is converted with the activity's display density, and the insets are consumed at the end.
 */
package insets

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R

/**
 * Window insets of ActivityOnboarding's root (kind 5, the only one its caller uses): the bottom bar
 * and the top panel keep their margins clear of the system bars, and the panels container is padded
 * above the keyboard.
 */
class InsetsListener(private val activity: ActivityOnboarding, private val kind: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The cast needs the bar's layout params to be MarginLayoutParams, otherwise it throws
        // ClassCastException.
        val bottomParams = view.findViewById<View>(R.id.onboardingBottomBar).layoutParams as ViewGroup.MarginLayoutParams
        val bottomInset = barInsets.bottom
        // A fixed dp margin converted to px plus the system bar inset. For example, density 2.0
        // and an inset of 48 give 70 + 48 = 118 px.
        bottomParams.bottomMargin = (35 * activity.resources.displayMetrics.density).toInt() + bottomInset
        val topParams = view.findViewById<View>(R.id.onboardingTopPanel).layoutParams as ViewGroup.MarginLayoutParams
        val topInset = barInsets.top
        // Same rule at the top: density 2.0 and a 48 px status bar inset give 80 + 48 = 128 px.
        topParams.topMargin = (40 * activity.resources.displayMetrics.density).toInt() + topInset
        // keyboard insets
        val keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        val paddedView = view.findViewById<View>(R.id.onboardingPanelsContainer)
        val keyboardBottom = keyboardInsets.bottom
        // Keyboard height minus the bar inset and a 50dp allowance, clamped at 0. For example, at
        // density 2.0 a keyboard of 900 and a bar inset of 48 give 900 - 48 - 100 = 752 px. With
        // no keyboard the result is negative, so padding is 0.
        val padding = keyboardBottom - bottomInset - (50 * activity.resources.displayMetrics.density).toInt()
        val bottomPadding = if (padding < 0) 0 else padding
        // The !! throws if the root holds no onboardingPanelsContainer.
        paddedView!!.setPadding(
            paddedView.paddingLeft,
            paddedView.paddingTop,
            paddedView.paddingRight,
            bottomPadding
        )
        // The panel is resized only when initView is not 1, the user is signed in and orientation
        // is 1, which is portrait. Without a keyboard it gets 600dp; otherwise it gets screen
        // height minus the top and bottom insets.
        if (activity.intent.getIntExtra("initView", 0) != 1) {
            // With a null accountManager the panel height is left as it is.
            val repository = activity.accountManager
            if (repository != null && repository.hasSession() && activity.resources.configuration.orientation == 1) {
                val panel = activity.findViewById<View>(R.id.onboardingTopPanel)
                val displayMetrics = activity.resources.displayMetrics
                val screenHeight = displayMetrics.heightPixels
                val layoutParams = panel.layoutParams
                layoutParams.height = if (keyboardBottom == 0) {
                    (600 * displayMetrics.density).toInt()
                } else {
                    // For example, a 2400 px screen with insets of 48 and 96 gives 2256 px.
                    screenHeight - topInset - bottomInset
                }
                panel.layoutParams = layoutParams
            }
        }
        // Consuming the insets stops them from reaching the root's children, so no other view pads
        // for the same bars again.
        return WindowInsetsCompat.CONSUMED
    }
}
