package app.ui

import android.view.View
import android.widget.ImageView
import com.obbelix.widget.stickynotes.utils.checkPermissions
import com.obbelix.widget.stickynotes.views.WrenchToolsView

/** Click listener for the buttons of [WrenchToolsView]. [kind] selects the action:
 *  toggle the reminders menu (0), the alpha menu (1), the angle menu (2), the lock (3),
 *  or, for any other kind, toggle the reminder of the clicked icon. */
class WrenchClickListener(
    val tools: WrenchToolsView,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            KIND_REMINDERS_MENU -> {
                // The permission check runs only when opening the reminders menu, since toggleMenu
                // closes an already open one. It is skipped when activityEdit is null.
                if (tools.openedMenu != tools.subMenuReminders) {
                    val edit = tools.activityEdit
                    if (edit != null) edit.checkPermissions()
                }
                // The menu is toggled whether or not the permission is granted.
                tools.toggleMenu(tools.subMenuReminders)
            }
            KIND_ALPHA_MENU -> {
                tools.toggleMenu(tools.subMenuAlpha)
            }
            KIND_ANGLE_MENU -> {
                tools.toggleMenu(tools.subMenuAngle)
            }
            KIND_LOCK_TOGGLE -> {
                // While locked, this button never opens the lock menu; it goes through
                // applyLockState instead.
                if (tools.islocked) tools.applyLockState(locked = false, showMessage = true)
                else tools.toggleMenu(tools.subMenuLock)
            }
            else -> {
                // If the view is not an ImageView, null is passed to updateReminderIcon.
                val iv = view as? ImageView
                // Acts as a toggle: with no date, one is built from the pickers; an existing date
                // is cleared. The icon is refreshed either way.
                if (tools.reminderDate == null) tools.updateReminderFromPickers() else tools.reminderDate = null
                tools.updateReminderIcon(iv, resetDefault = false)
            }
        }
    }

    private companion object {
        private const val KIND_ANGLE_MENU: Int = 2
        private const val KIND_ALPHA_MENU: Int = 1
        private const val KIND_REMINDERS_MENU: Int = 0
        private const val KIND_LOCK_TOGGLE: Int = 3
    }
}
