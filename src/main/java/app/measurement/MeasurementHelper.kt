/*
 * Adapts MeasurementManager's executor-and-callback calls into suspend functions. Each call
 * suspends in suspendCancellableCoroutine and passes the manager a ContinuationCallback wrapping
 * the continuation, so the coroutine resumes when the manager reports back. The deletion and web
 * registration calls instead run a MeasurementCompat step and then throw inside the block, so they
 * never reach the manager.
 */
package app.measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context
import android.net.Uri
import android.view.InputEvent
import app.compat.MeasurementCompat
import app.concurrent.CallbackExecutor
import app.ui.callbacks.ContinuationCallback
import kotlinx.coroutines.suspendCancellableCoroutine

/** Wrapper around [MeasurementManager] that exposes its callback-based calls as suspend functions. */
class MeasurementHelper(context: Context) {
    /**
     * The !! makes construction itself throw when the context returns no MeasurementManager
     * service.
     */
    val manager: MeasurementManager = context.getSystemService(MeasurementManager::class.java)!!

    /** Returns the Measurement API status reported by [manager]. */
    suspend fun getMeasurementApiStatus(): Int =
        suspendCancellableCoroutine { manager.getMeasurementApiStatus(CallbackExecutor(1), ContinuationCallback(it)) }

    /** Always fails with a [NullPointerException]. */
    suspend fun deleteRegistrations(request: DeletionRequest) {
        suspendCancellableCoroutine<Unit> {
            // Runs before the throw, so any effect of this step still happens even though the call
            // fails.
            MeasurementCompat.prepareDeletion()
            throw NullPointerException()
        }
    }

    /** Always fails with a [NullPointerException]. */
    suspend fun registerWebSource(request: WebSourceRequest) {
        suspendCancellableCoroutine<Unit> {
            MeasurementCompat.prepareWebSource()
            throw NullPointerException()
        }
    }

    /** Always fails with a [NullPointerException]. */
    suspend fun registerWebTrigger(request: WebTriggerRequest) {
        suspendCancellableCoroutine<Unit> {
            MeasurementCompat.prepareWebTrigger()
            throw NullPointerException()
        }
    }

    /**
     * Suspends until the callback given to the manager resumes it; the resumed value is discarded,
     * so callers only learn of completion.
     */
    suspend fun registerTrigger(uri: Uri) {
        suspendCancellableCoroutine<Any?> { manager.registerTrigger(uri, CallbackExecutor(1), ContinuationCallback(it)) }
    }

    /**
     * Same completion behaviour as registerTrigger, but the InputEvent is forwarded with the uri.
     */
    suspend fun registerSource(uri: Uri, event: InputEvent) {
        suspendCancellableCoroutine<Any?> { manager.registerSource(uri, event, CallbackExecutor(1), ContinuationCallback(it)) }
    }
}
