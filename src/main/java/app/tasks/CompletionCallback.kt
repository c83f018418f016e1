/*
 * A single-method contract; the result may be null.
 */
package app.tasks

/** Receives the result of a finished task. */
interface CompletionCallback {
    fun complete(result: Any?)
}
