package app.ui

import android.text.Editable
import android.text.TextWatcher
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.views.LockView

/** [TextWatcher] for password fields. In [MODE_FIRST] and [MODE_SECOND] it reports to [onMatched]
 *  whether the text is non-empty and equals the other password field of the [LockView] [owner].
 *  In any other mode [onMatched] holds a [WeeItem] and [owner] is invoked when the text equals
 *  its password. [beforeTextChanged]/[onTextChanged] do nothing. */
class TextMatchWatcher(
    val mode: Int, val onMatched: Any?, val owner: Any,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* unused */ }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { /* unused */ }

    @Suppress("UNCHECKED_CAST")
    override fun afterTextChanged(editable: Editable?) {
        // The mode decides both casts: modes 0 and 1 need a (Boolean) -> Unit and a LockView,
        // other modes a WeeItem? and a () -> Unit. A mismatched pair throws ClassCastException.
        when (mode) {
            MODE_FIRST -> {
                val s = editable?.toString()
                if (s != null) {
                    (onMatched as (Boolean) -> Unit)(s == (owner as LockView).etRepeat.text.toString() && s.isNotEmpty())
                }
            }
            MODE_SECOND -> {
                val s = editable?.toString()
                if (s != null) {
                    (onMatched as (Boolean) -> Unit)(s == (owner as LockView).etPassword.text.toString() && s.isNotEmpty())
                }
            }
            else -> {
                // A null editable equals a null item or null password, so in that case owner is
                // invoked too.
                val s = editable?.toString()
                val item = onMatched as WeeItem?
                if (s == item?.password) {
                    (owner as () -> Unit)()
                }
            }
        }
    }

    private companion object {
        private const val MODE_FIRST: Int = 0
        private const val MODE_SECOND: Int = 1
    }
}
