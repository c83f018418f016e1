/*
 * Peels off one layer per back press, checking from the innermost outward: dialog, then selection
 * mode, then a non-root list. Each step returns, so one press undoes exactly one layer and never
 * more.
 */
package main

import androidx.activity.OnBackPressedCallback
import com.obbelix.widget.stickynotes.ActivityMain

/**
 * Back on ActivityMain closes, in this order, an open dialog, selection mode, and the folder or
 * special list on screen (back to the folder it was opened from). At the root list the callback
 * turns itself off and lets the system handle back.
 */
class MainBackPressedCallback(private val main: ActivityMain) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (main.currentDialog != null) {
            main.hideDialog()
            return
        }
        val fragment = main.getCurrentFragment()
        if (fragment?.adapter?.selectionMode == true) {
            main.setSelectionMode(false)
            return
        }
        // A special list's item is a stand-in whose container is the folder it was opened from.
        if (fragment != null && (fragment.mode != 0 || fragment.weeItem != null)) {
            main.openNewFolder(fragment.weeItem?.container)
            return
        }
        // Turning the callback off first means the re-dispatched back skips it and reaches the
        // system; without this the dispatcher would call back here again.
        isEnabled = false
        main.onBackPressedDispatcher.onBackPressed()
    }
}
