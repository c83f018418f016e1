/*
 * A Runnable, run later, that moves keyboard focus in the folder editor. Mode 0 hides the keyboard
 * from view. Any other mode shows it in the password field when view is menuLock, or in the name
 * field when view is menuName, and does nothing for any other view.
 */
package app.listeners

import android.view.View
import com.obbelix.widget.stickynotes.ActivityEditFolder
import com.obbelix.widget.stickynotes.utils.hideKeyboard
import com.obbelix.widget.stickynotes.utils.showKeyboard

class FolderFocusRunnable(val view: View,
                          val folder: ActivityEditFolder,
                          val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> view.hideKeyboard(folder)
            else -> {
                if (view == folder.menuLock) {
                    folder.menuLock.etPassword.showKeyboard(folder)
                } else if (view == folder.menuName) {
                    folder.etFolderName.showKeyboard(folder)
                }
            }
        }
    }

}
