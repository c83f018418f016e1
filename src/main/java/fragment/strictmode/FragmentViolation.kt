package fragment.strictmode

import androidx.fragment.app.Fragment

/**
 * Exception describing a misuse that involves the given [fragment].
 */
abstract class FragmentViolation(val fragment: Fragment, message: String) :
    RuntimeException(message)
