package app.listeners

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R

class RestoreStatusHandler(private val progressView: View, private val statusView: View, private val activity: ActivityOnboarding, private val kind: Int) : (Int?) -> Unit {

    /**
     * For kind 0, count 1 means in progress: the spinner shows and the status is hidden. Null and
     * all other values hide the spinner, and 2 also toasts and sends 0 to restoreProgress.
     */
    override fun invoke(count: Int?) {
        when (kind) {
            0 -> {
                progressView.visibility = if (count != null && count == 1) View.VISIBLE else View.GONE
                statusView.alpha = if (count != null && count == 1) 0f else 1f
                if (count != null && count == 2) {
                    Toast.makeText(activity,"Restore processed", Toast.LENGTH_SHORT).show()
                    activity.billingManager?.restoreProgress()?.postValue(0)
                }
            }
            else -> {
                // Other kinds require a non-null count, because !! throws on null. Zero or a
                // negative count shows the none-found text.
                val restored = count!!
                progressView.visibility = View.GONE
                val textView = statusView as TextView

                if (restored > 0) {
                    textView.text = activity.getString(R.string.notes_n_restored, count)
                } else {
                    textView.text = activity.getString(R.string.notes_none_found)
                }
            }
        }
    }
}
