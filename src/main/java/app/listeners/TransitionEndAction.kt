package app.listeners

import android.transition.Transition
import android.view.KeyEvent
import android.view.View
import android.widget.ScrollView
import com.obbelix.widget.stickynotes.ActivityMain

/**
 * On transition end, kind 0 hides the main activity's gear menu card;
 * any other kind scrolls the host scroll view to the bottom.
 */
class TransitionEndAction(
    val host: KeyEvent.Callback, val kind: Int
) :
    Transition.TransitionListener {

    override fun onTransitionStart(transition: Transition) {
    }

    /**
     * Only the end event acts; start, cancel, pause and resume do nothing.
     */
    override fun onTransitionEnd(transition: Transition) {
        when (kind) {
            // For kind 0 the host must be an ActivityMain, and otherwise a ScrollView. A
            // mismatched host throws ClassCastException.
            0 -> {
                (host as ActivityMain)?.let { it.cvMenuGear }
                    ?.let { it.visibility = View.GONE }
            }
            else -> { (host as ScrollView).fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }
    override fun onTransitionCancel(transition: Transition) {
    }
    override fun onTransitionPause(transition: Transition) {
    }
    override fun onTransitionResume(transition: Transition) {
    }
}
