package app.listeners

import android.view.View
import app.widget.helpers.hideKeyboard
import app.widget.helpers.showKeyboard
import com.obbelix.widget.stickynotes.ActivityEditFolder

class FolderFocusRunnable(val view: View,
                          val folder: ActivityEditFolder,
                          val mode: Int) : Runnable {
    override fun run() {
        // Mode 0 hides the keyboard. Other modes show it on the input matching the given menu
        // view, and do nothing for any other view.
        when (mode) {
            0 -> hideKeyboard(view, folder)
            else -> {
                if (view == folder.getPasswordMenu()) {
                    showKeyboard(folder.getPasswordMenu().etPassword, folder)
                } else if (view == folder.menuName) {
                    showKeyboard(folder.getNameInput(), folder)
                }
            }
        }
    }

}
