/*
 * Recomputes both edge shadows on every scroll from the view's ability to scroll, not from the
 * offsets passed in. INVISIBLE keeps the shadows' space in the layout, and a null shadow is
 * skipped.
 */
package app.listeners

import android.view.View

/**
 * Scroll listener of the editor's text: the top shadow shows while the text can scroll up, the
 * bottom shadow while it can scroll down.
 */
class ScrollChangeListener(val shadowTop: View?, val shadowBottom: View?) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        shadowTop?.visibility = if (v.canScrollVertically(-1)) View.VISIBLE else View.INVISIBLE
        shadowBottom?.visibility = if (v.canScrollVertically(1)) View.VISIBLE else View.INVISIBLE
    }
}
