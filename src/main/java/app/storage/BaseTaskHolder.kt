/*
 * Abstract base joining two supertypes and exposing zero as a shared default value.
 */
package app.storage

abstract class BaseTaskHolder protected constructor() :
    kotlin.jvm.internal.h_2(0, null, null, null, 0),
    U2.t_2 {

    companion object {
        @JvmField
        val DEFAULT_VALUE = 0
    }
}
