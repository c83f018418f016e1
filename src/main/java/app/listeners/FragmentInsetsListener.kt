/*
 * Reapplies the list's top padding every time insets arrive. Left, right and bottom padding stay
 * as they are, and the insets are returned unconsumed. For example, a 24 px status bar at density
 * 2.5 with ads gives 24 + 165 = 189 px, while a folder's list gets 0. A null list ignores the
 * insets.
 */
package app.listeners

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.obbelix.widget.stickynotes.ActivityMain

/**
 * Window insets of a NotesFragment's view: only the root list (no folder) gets top padding, the
 * status bar height plus 66dp when ads show (as ActivityMain restores it after selection mode).
 */
class FragmentInsetsListener(private val fragment: NotesFragment, private val main: ActivityMain?) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val topPadding = if (fragment.weeItem == null) {
            var padding = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            if (main != null && main.shouldShowAds()) {
                padding += (66 * v.resources.displayMetrics.density).toInt()
            }
            padding
        } else {
            0
        }
        fragment.recyclerView?.let {
            it.setPadding(it.paddingLeft, topPadding, it.paddingRight, it.paddingBottom)
        }
        return insets
    }
}
