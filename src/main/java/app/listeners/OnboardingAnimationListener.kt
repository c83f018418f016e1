/*
 * Reacts to the end of an onboarding animation in one of three ways chosen by kind. Kind 0 closes
 * the onboarding activity, kind 1 starts the colour circles and a finger hint, and any other value
 * hides a view. Start, cancel and repeat events are ignored.
 */
package app.listeners

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.obbelix.widget.stickynotes.ActivityOnboarding

class OnboardingAnimationListener(
    private val target: KeyEvent.Callback,
    private val kind: Int
) : Animator.AnimatorListener {
    
    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> (target as ActivityOnboarding).finish()
            1 -> {
                val activity = target as ActivityOnboarding
                activity.animateColorCircles(true)
                // The finger waits 5000 ms and fades in over 500 ms, then waits another 500 ms and
                // fades out over 500 ms, about 6.5 s in all.
                val fadeIn = ObjectAnimator.ofFloat(activity.finger, View.ALPHA, 0f, 1f).apply {
                    startDelay = 5000L
                    duration = 500L
                }
                val fadeOut = ObjectAnimator.ofFloat(activity.finger, View.ALPHA, 1f, 0f).apply {
                    startDelay = 500L
                    duration = 500L
                }
                AnimatorSet().apply {
                    playSequentially(fadeIn, fadeOut)
                    interpolator = DecelerateInterpolator()
                    start()
                }
            }
            else -> (target as View).visibility = View.GONE
        }
    }
    
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
