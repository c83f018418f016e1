/*
 * Adapts a one-argument callback to a LiveData Observer. The value of kind selects the type it is
 * cast to: 0 for DispatchingCallback and any other value for FolderQueryCallback.
 */
package app.listeners

import androidx.lifecycle.Observer
import app.ui.callbacks.DispatchingCallback
import kotlin.jvm.internal.FunctionAdapter

class LiveDataObserverAdapter(
    private val function: Function1<Any?, Unit>,
    private val kind: Int
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(data: Any?){
        when (kind){
            0 -> (function as DispatchingCallback).invoke(data)
            else -> (function as FolderQueryCallback).invoke(data)
        }
    }

    override fun getFunctionDelegate(): Function<*> = when (kind) {
        0 -> function as DispatchingCallback
        else -> function as FolderQueryCallback
    }

    /**
     * Equality and hash both follow the wrapped function, so two adapters around the same callback
     * count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
            return if (other is Observer<*> && other is FunctionAdapter) {
                function == other.getFunctionDelegate()
            } else false
        }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
