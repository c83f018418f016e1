/*
 * Toggles a spinner and its container together on whatever thread runs it; either view may be null
 * and is then left alone.
 */
package listeners

import android.view.View
import android.widget.ProgressBar

/**
 * Posted by ActivityOnboarding.setProgressOnUi: while [show] is true the spinner is visible and the
 * container (the button that started the request) is dimmed to 0.3 and takes no clicks; otherwise
 * the spinner is gone and the container is restored.
 */
class ProgressRunnable(
    private val container: View?,
    private val spinner: ProgressBar?,
    private val show: Boolean
) : Runnable {
    override fun run() {
        spinner?.visibility = if (show) View.VISIBLE else View.GONE
        container?.isClickable = !show
        container?.alpha = if (show) 0.3f else 1.0f
    }
}
