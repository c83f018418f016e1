/*
 * Wraps either a stored lambda or a WrenchToolsView so it can be passed wherever a () -> Unit is
 * expected. Because of the unchecked cast, a target of the wrong type only fails when invoked.
 */
package app.storage

import com.obbelix.widget.stickynotes.views.WrenchToolsView

/**
 * A no-argument action on [target]; [kind] selects what [invoke] does.
 * Kind 5: runs [target] as a `() -> Unit` (the draw view's first-stroke handler).
 * Kind 6: the note's password was accepted, so the wrench tools reveal the note.
 */
class InvokeAction(val target: Any?, val kind: Int) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            6 -> WrenchToolsView.revealLockSubMenu(target as WrenchToolsView)
            else -> (target as () -> Unit).invoke()
        }
    }
}
