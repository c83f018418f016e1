/*
 * Holds deferred actions on ActivityMain, chosen by kind. They clear the transition flag, hide the
 * dialog backdrop, hide and drop the current dialog, refresh the folder buttons with -1, or hide
 * the main menu.
 */
package app.listeners

import android.view.View
import com.obbelix.widget.stickynotes.ActivityMain

class MainActivityRunnable(private val main: ActivityMain, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> main.transitionInProgress = false
            1 -> main.clDialogBackground.visibility = View.GONE
            2 -> { main.currentDialog?.visibility = View.GONE; main.currentDialog = null }
            3 -> main.updateFolderButtons(-1, true)
            else -> main.hideMainMenu()
        }
    }
}
