/*
 * Holds a log tag and the suffixes of the extra files SQLite keeps beside a database.
 */
package app.storage

abstract class DatabasePathHelper {
    companion object {
        @JvmField
        val TAG: String = I0.v_2.f("WrkDbPathHelper")

        @JvmField
        val SIDECAR_SUFFIXES: Array<String> = arrayOf("-journal", "-shm", "-wal")
    }
}
