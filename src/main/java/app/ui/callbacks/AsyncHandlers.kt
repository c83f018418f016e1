/*
 * Produces asynchronous Handlers by calling the static Handler.createAsync through reflection, and
 * building the object also creates a main-looper HandlerDispatcher that is then discarded.
 */
package app.ui.callbacks

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object AsyncHandlers {
    init {
        // Builds a main-looper dispatcher; a failure is swallowed and yields null.
        runCatching {
            HandlerDispatcher(createAsyncHandler(Looper.getMainLooper()), false)
        }.getOrNull()
    }

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * The receiver passed to invoke is null because createAsync is static, and any reflection
     * failure reaches the caller.
     */
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler =
        Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(
            null,
            looper
        ) as Handler
}
