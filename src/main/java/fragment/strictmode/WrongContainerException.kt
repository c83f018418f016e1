package fragment.strictmode

import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Fragment attempted to add to a container that is not suitable for fragment operations.
 *
 * @param fragment the offending fragment
 * @param container the container it was attempted to add to
 * @param kind 1 when the container is not a FragmentContainerView; otherwise the
 * `<fragment>` tag was used
 */
class WrongContainerException(
    fragment: Fragment,
    val container: ViewGroup?,
    kind: Int
) : FragmentViolation(
    fragment,
    message = if (kind == 1) {
        "Attempting to add fragment $fragment to container $container" +
                " which is not a FragmentContainerView"
    } else {
        "Attempting to use <fragment> tag to add fragment $fragment" +
                " to container $container"
    }
)
