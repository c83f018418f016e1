package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.obbelix.widget.stickynotes.utils.toggleVisibility

/** Abstract base for views that open one sub-menu panel at a time, sliding a highlight marker
 *  beneath the selected menu entry. Subclasses populate [highlightXMap] with each panel view's
 *  x-offset, assign the [highlight] view, and implement [onMenuSelected]. */
abstract class SlidingMenuLayout(
    context: Context,
    attrs: AttributeSet?,
) : LinearLayout(context, attrs) {
    /** Per-panel x-offset used to slide [highlight]. */
    val highlightXMap = LinkedHashMap<View?, Float>()
    /** Which menu panel is currently open, or null. */
    var openedMenu: View? = null
    /** The animated highlight marker view. */
    var highlight: View? = null
    /** Current display density. */
    val dpi: Float = resources.displayMetrics.density

    /** Opens or toggles the menu panel for [menuView]. */
    open fun toggleMenu(menuView: View?) {
        // Toggling first means that when menuView is already open, this single toggle closes it.
        if (menuView != null) menuView.toggleVisibility()
        // A null menuView with no open menu also lands here and just fades the highlight.
        if (menuView == openedMenu) {
            highlight?.animate()?.alpha(0.0f)?.setDuration(500L)?.start()
            openedMenu = null
            return
        }
        // Toggles the previous panel, which is taken to be visible, so it closes.
        openedMenu?.toggleVisibility()

        if (menuView != null && menuView.visibility == View.VISIBLE) {
            // A panel missing from the map slides the highlight to 0.
            val xOffsetDp = highlightXMap[menuView] ?: 0f
            // A faded highlight jumps to the new offset and fades in instead of sliding from its
            // old spot.
            if (highlight?.alpha == 0.0f) {
                highlight?.translationX = xOffsetDp
                highlight?.animate()?.alpha(1.0f)?.setDuration(500L)?.start()
            } else {
                highlight?.animate()?.translationX(xOffsetDp)?.setDuration(500L)?.start()
            }
        }
        // Stored even if the panel ended up hidden.
        openedMenu = menuView
    }

    /** Called when a menu entry is selected. */
    abstract fun onMenuSelected(tag: View?)

    /** Multiplies every [highlightXMap] offset by [dpi] (dp to pixels). */
    open fun scaleHighlightXMap() {
        for ((k, v) in highlightXMap) {
            // Replacing a value for an existing key is not a structural change, so iterating is
            // allowed. Each call scales again: 40 becomes 110 at density 2.75, then 302.5 on a
            // second call.
            highlightXMap[k] = v * dpi
        }
    }
}
