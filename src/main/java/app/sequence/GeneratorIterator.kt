/*
 * Yields a seed value first, then feeds each previous value to the SequenceMapper taken from
 * generator until it returns null. hasNext and next share one state field, so each value is
 * computed only once.
 */
package app.sequence

import I2.r_2

class GeneratorIterator<T : Any>(val generator: r_2) : Iterator<T> {
    private var state = -2
    private var value: T? = null

    // -2: first value not computed yet, -1: next value pending, 0: done, 1: value ready
    @Suppress("UNCHECKED_CAST")
    private fun computeNext() {
        value = if (state == -2) (Y2.d_2.f.c(2147418112) + 65536) as T else (generator.b as SequenceMapper).invoke(value!!) as T?
        state = if (value == null) 0 else 1
    }

    @Suppress("UNCHECKED_CAST")
    override fun next(): T {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        // Setting the state to -1 marks the value as consumed, so the next call computes a new
        // one.
        return value.also { state = -1 } as T
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }
}
