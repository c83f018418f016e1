/*
 * Used as a plain Kotlin function: invoking it restores full opacity on whichever of the two views
 * are non-null.
 */
package handlers

import android.view.View
import com.obbelix.widget.stickynotes.views.DrawView

/**
 * Runs when the first stroke lands on [drawView]; [kind] selects what it does.
 * Kind 1: a stroke now exists, so [first] (the first draw button) and [second] (the edit menu's
 * delete button) get full alpha, as AlphaUpdater does for a non-empty list.
 */
class ViewActionHandler(val drawView: DrawView?, val first: View?, val second: View?, val kind: Int) : () -> Unit {
    override fun invoke() {
        // The when has only an else branch, so every kind, not just 1, runs the same code.
        when (kind) {
            else -> {
                first?.alpha = 1.0f
                second?.alpha = 1.0f
            }
        }
    }
}
