/*
 * Runs one of many small deferred actions, chosen by the integer kind, and casts target and
 * payload to the types that kind expects so a single Runnable class can be posted to notifiers,
 * views and executors. The primary constructor stores the triple as given. The four-argument
 * constructor drops its flag, while the swipe constructor fixes kind 2 and records whether the
 * settled swipe counts as a dismiss. Kinds 0 and 1 deliver a work outcome to the
 * JobCompletionListener held in a WorkRequestBase's database field; TaskRunner kind 0 and
 * WorkRequestBase.postError post them. payload is mutable because the default branch overwrites it
 * with each next queued runnable while draining.
 */
package app.dispatch

import I0.v_2
import J0.K_2
import N.g_2
import N0.q_2
import R0.e_2
import R0.f_2
import R0.p
import S0.j
import android.graphics.Typeface
import android.view.View
import callback.JobCompletionListener
import com.google.android.material.behavior.SwipeDismissBehavior
import e3.N_2
import e3.h_2
import e3.r_2
import e3.w_2
import app.ui.callbacks.d_2
import io.realm.F_2
import io.realm.exceptions.RealmException
import io.realm.mongodb.AppException
import io.realm.x_2
import java.util.concurrent.ExecutionException

class PendingRunnable(val kind: Int, val target: Any?, var payload: Any?) : Runnable {
    /** Kind 2: the swipe was released past the threshold, so the settled view is reported dismissed. */
    private var dismiss = false

    /**
     * Arguments arrive as (payload, target, kind) and are reordered into the primary (kind,
     * target, payload); flag is not stored.
     */
    constructor(payload: Any?, target: Any?, kind: Int, flag: Boolean) : this(
        kind,
        target,
        payload
    )

    constructor(behavior: SwipeDismissBehavior<*>, child: View, flag: Boolean) : this(
        2,
        behavior,
        child
    ) {
        dismiss = flag
    }

    /**
     * A target or payload of the wrong type for the kind fails with ClassCastException at the
     * cast; kinds outside 0 to 12 fall to the draining loop.
     */
    override fun run() {
        when (kind) {
            3 -> {
                val continuation = target as h_2<Any?>
                val future = payload as Z1.a_2<*>
                // A cancelled future goes to n(null) and never enters the try block below.
                if (future.isCancelled) {
                    continuation.n(null)
                } else {
                    try {
                        continuation.resumeWith(Result.success(K_2.a(future)))
                    } catch (e: ExecutionException) {
                        val cause = e.cause!!
                        continuation.resumeWith(Result.failure(cause))
                    }
                }
            }

            1 -> { // Worker run succeeded
                val workHolder = target as WorkRequestBase
                val any = workHolder.database
                val decoratedResult = any as JobCompletionListener
                val payload = payload // Mensaje de payload
                // The listener and the value both come from a request whose execute() output
                // TaskRunner kind 0 posted; either way the third, error slot stays null.
                val successResult = if (payload == null) e_2(1, null, null) else e_2(1, payload, null)
                decoratedResult.onResult(successResult)
            }

            0 -> { // Worker run failed
                val workHolder = target as WorkRequestBase
                val error = payload as AppException // Mensaje de error
                val any = workHolder.database // Fetch de Completion listener.
                val decoratedResult = any as JobCompletionListener
                // Mirror of kind 1: the value slot is null and the AppException fills the third
                // slot.
                val errorResult =
                    e_2(1, null, error) // Convierte la respuesta de trabajo a errorable.
                decoratedResult.onResult(errorResult)
            }

            7 -> {
                val dispatcher = target as Q0.a_2
                val key = payload as String

                val processor = dispatcher.f.f
                // The lookup runs under processor.k's lock, and the job is registered only when it
                // is non-null and b() returns true.
                val job = synchronized(processor.k) {
                    processor.c(key)?.a_3
                }
                if (job != null && job.b()) {
                    // Both maps are written inside one synchronized(dispatcher.h) block with the
                    // same f_2.u(job) key, so the k and l entries for a job appear together.
                    synchronized(dispatcher.h) {
                        dispatcher.k.put(f_2.u(job), job)
                        val constraintsJob = q_2.a(dispatcher.m, job, (dispatcher.g as R0.i).c as r_2, dispatcher)
                        dispatcher.l.put(f_2.u(job), constraintsJob)
                    }
                }
            }

            2 -> { // Continue the SwipeDismissBehavior slide
                val behavior = target as SwipeDismissBehavior<*>
                val dragHelper = behavior.a
                // The task reposts itself on each animation frame while f() returns true; once
                // settled, a dismissing swipe is reported to the behavior's listener.
                if (dragHelper != null && dragHelper.f()) {
                    val child = payload as View
                    child.postOnAnimation(this)
                } else if (dismiss) {
                    behavior.listener?.onDismiss(payload as View)
                }
            }

            9 -> {
                val continuation = target as h_2<Any?>
                continuation.B(payload as N_2)
            }

            10 -> {
                val continuation = payload as h_2<Any?>
                continuation.B(target as d_2)
            }

            8 -> {
                try {
                    (target as Runnable).run()
                } finally {
                    // The finally block runs executor.a() under executor.g's lock even when the
                    // wrapped runnable throws, and the exception still propagates afterwards.
                    val executor = payload as j
                    synchronized(executor.g) {
                        executor.a()
                    }
                }
            }

            4 -> { // Work scheduling.
                v_2.d().a(K0.a_2.e, "Scheduling work " + (payload as p).a)
                val tracker = target as K0.a_2
                tracker.a.e(payload as p)
            }

            5 -> {
                // target may be null and is handed to h unchanged; nothing happens when holder.f
                // is null.
                val typeface = target as Typeface?
                val holder = payload as H0.i
                val fontCallback = holder.f as H.b_2?
                if (fontCallback != null) {
                    fontCallback.h(typeface)
                }
            }

            11 -> {
                // The payload becomes the cause of the thrown RealmException, so it surfaces on
                // whichever thread runs this task.
                target as x_2
                throw RealmException("Async transaction failed", payload as Throwable)
            }

            6 -> {
                val targets = target
                val consumer = payload as g_2<Any?>
                consumer.accept(targets)

            }
            12 -> {
                val task = target as F_2
                val reason = payload as Throwable
                task.g.j(reason)
            }

            else -> {
                // Draining loop: run payload, then ask limited.Y() for the next runnable; null
                // ends the task. A throwable from one runnable goes to w_2.k and does not stop the
                // loop. runCount is never reset, so after 16 runs every further iteration checks
                // dispatcher.W(limited). Example: with 20 queued runnables, runs 1 to 16 continue
                // straight on, and from the 17th on, a true W hands this runnable back through U
                // and returns.
                var runCount = 0
                while (true) {
                    try {
                        (payload as Runnable).run()
                    } catch (e: Throwable) {
                        w_2.k(L2.j.f, e)
                    }
                    val limited = target as j3.g_2
                    val runnable = limited.Y()
                    // Storing the next runnable in payload lets a re-dispatched instance resume
                    // with it rather than rerun the one already done.
                    payload = runnable ?: return
                    // tras 16 tareas seguidas intenta ceder el hilo
                    if (++runCount < 16) {
                        continue
                    }
                    val dispatcher = limited.i
                    if (dispatcher.W(limited)) {
                        dispatcher.U(limited, this) // Re-dispatch this runnable
                        return
                    }
                }
            }
        }
    }
}
