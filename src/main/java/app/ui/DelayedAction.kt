package app.ui

import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.obbelix.widget.stickynotes.utils.showKeyboard
import com.obbelix.widget.stickynotes.views.WrenchToolsView
import com.obbelix.widget.stickynotes.R

/**
 * A delayed action on a [WrenchToolsView]; [kind] selects what [run] does.
 *
 * Usage: `Handler(Looper.getMainLooper()).postDelayed(DelayedAction(view, 1), 1000)`
 */
class DelayedAction(
    val tools: WrenchToolsView,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            KIND_LOCK_HIDE -> WrenchToolsView.hideLockView(tools)
            KIND_PICKER_IDLE_TICK -> {
                // Re-posts itself every second until three ticks have passed, then refreshes the reminder.
                if (++tools.datePickerScrollIdleSeconds < 3) {
                    // A new instance is posted on the main looper, so each tick runs on the UI
                    // thread.
                    Handler(Looper.getMainLooper()).postDelayed(DelayedAction(tools, KIND_PICKER_IDLE_TICK), 1000L)
                } else {
                    tools.updateReminderFromPickers()
                    tools.updateReminderIcon(tools.findViewById<ImageView>(R.id.wrenchReminderIcon), false)
                    // -1 makes the next pre-increment start from 0.
                    tools.datePickerScrollIdleSeconds = -1
                }
            }
            else -> tools.subMenuLock.etPassword.showKeyboard(tools.context)
        }
    }

    private companion object {
        /** Kind: hide the lock view. */
        const val KIND_LOCK_HIDE = 0

        /** Kind: count one-second ticks, then refresh the reminder. */
        const val KIND_PICKER_IDLE_TICK = 1
    }
}
