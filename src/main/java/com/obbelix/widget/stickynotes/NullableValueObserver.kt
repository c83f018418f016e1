/*
 * Adapts a Kotlin function to a LiveData Observer, handing every emitted value, null included,
 * straight to it.
 */
package com.obbelix.widget.stickynotes

import androidx.lifecycle.Observer

/**
 * Observer adapter whose onChanged value may be null and is forwarded without filtering.
 */
class NullableValueObserver(val function: Function1<Any?, Unit>) : Observer<Any?> {

    override fun onChanged(obj: Any?) {
        function(obj)
    }
}
