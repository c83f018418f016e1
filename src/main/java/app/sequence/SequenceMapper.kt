/*
 * Maps its input by the mode fixed at construction: 0 ignores it, 1 casts it, and any other mode
 * requires a Boolean.
 */
package app.sequence

import H2.k_2

import U2.l_2

import e3.r_2

class SequenceMapper(private val n_lines: Int) : l_2<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return when (n_lines) {
            0 -> Y2.d_2.f.c(2147418112) + 65536
            1 -> (it as L2.g_2) as? r_2
            else -> {
                it as Boolean
                k_2.a
            }
        }
    }

}
