/*
 * Wraps a function as a LiveData Observer, and onChanged passes each value to callback. mode is
 * stored, but every branch of every method does the same thing. Equality and hash depend only on
 * callback, so an instance equals any Observer that is also a FunctionAdapter with an equal
 * delegate.
 */
package app.listeners

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverAdapter(val callback: Function1<Any?, Unit>, val mode: Int) : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function1<Any?, Unit> = when (mode) {
        0 -> callback
        1 -> callback
        else -> callback
    }

    override fun onChanged(value: Any?) {
        when (mode) {
            0 -> callback.invoke(value)
            1 -> callback.invoke(value)
            else -> callback.invoke(value)
        }
    }

    override fun equals(other: Any?): Boolean = when (mode) {
        0 -> other is Observer<*> && other is FunctionAdapter && callback == other.getFunctionDelegate()
        1 -> other is Observer<*> && other is FunctionAdapter && callback == other.getFunctionDelegate()
        else -> other is Observer<*> && other is FunctionAdapter && callback == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = when (mode) {
        0 -> callback.hashCode()
        1 -> callback.hashCode()
        else -> callback.hashCode()
    }
}
