/*
 * Handles an icon tap by finishing the target activity; every kind takes this path, so target must
 * be an Activity.
 */
package app.views

import android.app.Activity
import android.view.View

/**
 * Click listener for a screen's icon; [kind] selects the action. Kind 4 (the widget configuration
 * screen's logo) closes the screen, which the host takes as a cancelled configuration.
 */
class IconClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            else -> (target as Activity).finish()
        }
    }
}
