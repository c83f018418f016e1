/*
 * Manages toggleable submenus and one highlight view that moves under whichever submenu is open;
 * openedMenu tracks that submenu across calls.
 */
package com.obbelix.widget.stickynotes.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.obbelix.widget.stickynotes.utils.toggleVisibility

import java.util.LinkedHashMap

public open class ToolsViewCommon(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    public var highlight: View? = null
    public var openedMenu: View? = null
    public val highlightXMap: LinkedHashMap<View, Float> = LinkedHashMap()
    public val dpi: Float

    init {
        dpi = resources.displayMetrics.density
    }

    /**
     * Converts the stored dp offsets to pixels in place; for example, 40 dp at density 2.75
     * becomes 110. A second call would multiply again, so it runs once after the map is filled.
     */
    public open fun setHighlightMap() {
        highlightXMap.entries.forEach { (menu, offsetDp) ->
            highlightXMap[menu] = offsetDp * dpi
        }
    }

    /**
     * Pressing the open menu again hides it and fades the highlight out. Otherwise the old menu is
     * toggled shut, and a menu that is now visible gets the highlight. From alpha 0 the highlight
     * jumps into place and fades in; otherwise it slides. Unmapped menus use offset 0.
     */
    public open fun handleMenuPress(menu: View?) {
        menu?.toggleVisibility()
        if (menu == openedMenu) {
                highlight?.animate()?.alpha(0f)?.setDuration(500)?.start()
                openedMenu = null
                return
            }
            openedMenu?.toggleVisibility()
            
            menu?.let { _ ->
                if (menu.visibility == View.VISIBLE) {
                    var translation = highlightXMap[menu]
                    translation = translation ?: 0.0f

                    if (highlight?.alpha == 0f) {//Need to set from 0
                        highlight?.translationX = translation

                        highlight?.animate()?.alpha(1f)?.setDuration(500)?.start()
                    } else {
                        highlight?.animate()?.translationX(translation)?.setDuration(500)?.start()
                    }

                }
            }
            openedMenu = menu
    }

    /**
     * Hides the menu and highlight at once, with no animation.
     */
    public open fun closeSubMenuIfNeeded(focus: View? = null) {
        openedMenu?.let {
            openedMenu?.visibility = View.GONE
            highlight?.alpha = 0f
            openedMenu = null
        }
    }
}
