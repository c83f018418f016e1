/*
 * Runs one of several deferred actions selected by kind, casting target to the type that kind
 * expects. Kind 0 executes a WorkRequestBase and posts its outcome back through the request's
 * AndroidRealmNotifier as a PendingRunnable of kind 1 or 0, which reaches the stored listener.
 * Several kinds drive frame-by-frame UI work: an auto-scroll step that reposts itself on each
 * animation frame, a bottom sheet settle and a fast scroller fade-out. Kind 7 opens a synced Realm
 * and rebinds the repository's user query, and the default branch refreshes Room invalidation
 * state, calling fetchInvalidatedTables inside a transaction it begins and then notifying
 * observers. The three-argument constructor takes (kind, target, extra) and keeps only the first
 * two.
 */
package app.dispatch

import D1.g_2
import S.d_2
import U.e_2
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.C_2
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import b0.p
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.obbelix.widget.stickynotes.data.models.WeeUser
import io.realm.F_2
import io.realm.K_2
import io.realm.internal.android.AndroidRealmNotifier
import io.realm.internal.objectstore.OsSubscriptionSet
import io.realm.internal.w_2
import io.realm.mongodb.AppException
import io.realm.mongodb.ErrorCode
import io.realm.mongodb.User
import io.realm.z_2
import m.n0_2
import app.sync.NoteSyncRepository
import app.listeners.WeeItemSyncListener
import u0.l_2

/**
 * Ejecuta la tarea indicada por [kind] sobre [target].
 * @param target Objeto sobre el que se ejecuta la tarea.
 * @param kind Tipo de tarea a ejecutar.
 */
class TaskRunner(val target: Any, val kind: Int) : Runnable {
    /**
     * extra is accepted but not stored anywhere.
     */
    constructor(kind: Int, target: Any, extra: Any?) : this(target, kind)

    /**
     * Collects column 0 of every row flagged invalidated = 1 into a set, so a repeated id counts
     * once. Only when the set is non-empty is trackerImpl.h needed: a() is called on it, and a
     * null h throws IllegalStateException, which the default branch of run catches. An empty
     * result returns without touching h.
     */
    fun fetchInvalidatedTables(): Set<Int> {
        val trackerImpl = target as l_2
        val result = buildSet {
            // use closes the cursor even if reading a row throws.
            trackerImpl.a.m(p("SELECT * FROM room_table_modification_log WHERE invalidated = 1;")).use { cursor ->
                while (cursor.moveToNext()) {
                    add(cursor.getInt(0))
                }
            }
        }
        if (result.isNotEmpty()) {
            if (trackerImpl.h != null) {
                val statement = trackerImpl.h
                if (statement == null) {
                    throw IllegalArgumentException("Required value was null.")
                }
                statement.a()
            } else {
                throw IllegalStateException("Required value was null.")
            }
        }
        return result
    }

    override fun run() {
        when (kind) {
            14 -> (target as StaggeredGridLayoutManager).A0()

            0 -> {
                // The outcome is not returned to the caller; it is posted through the request's
                // state, which must be an AndroidRealmNotifier, i.e. the request was built with
                // the listener constructor.
                val workRequestBase = target as WorkRequestBase
                try {
                    val result = workRequestBase.execute()
                    val notifier = workRequestBase.state as AndroidRealmNotifier
                    // The execute() result rides as the payload of a kind-1 PendingRunnable, which
                    // hands it to the JobCompletionListener in the request's database field.
                    notifier.post(PendingRunnable(1, workRequestBase, result))

                } catch (e: AppException) {
                    // An AppException passes through unchanged, while any other Throwable is
                    // wrapped with ErrorCode.UNKNOWN, so postError receives an AppException in
                    // both cases.
                    WorkRequestBase.postError(workRequestBase, e)

                } catch (t: Throwable) {
                    WorkRequestBase.postError(workRequestBase, AppException(ErrorCode.UNKNOWN, "Unexpected error", t))
                }
            }

            1 -> {
                val realmApp = target as io.realm.mongodb.a_2
                val iterator = realmApp.d.iterator()
                if (iterator.hasNext()) {
                    iterator.next()!!
                    throw ClassCastException()
                }
            }

            2 -> {
                val tracker = target as g_2
                tracker.c = false
                val behavior = tracker.e as BottomSheetBehavior<*>
                val dragHelper = behavior.M
                // While dragHelper.f() returns true, tracker.a(tracker.b) is called again; once it
                // returns false, behavior.C(tracker.b) runs only if behavior.L equals 2.
                if (dragHelper != null && dragHelper.f()) {
                    tracker.a(tracker.b)
                } else if (behavior.L == 2) {
                    behavior.C(tracker.b)
                }
            }

            3 -> { // Automatic list scrolling
                val helper = target as d_2
                if (helper.t) {
                    // r marks the first frame after a start: timestamps e and f are set to now, g
                    // to -1 and h to 0.5, and r is cleared so the reset happens once.
                    if (helper.r) {
                        helper.r = false
                        val scroller = helper.f
                        val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()
                        scroller.e = currentAnimationTimeMillis
                        scroller.g = -1
                        scroller.f = currentAnimationTimeMillis
                        scroller.h = 0.5f
                    }
                    val scroller = helper.f
                    // Scrolling continues while g is not positive or now is no later than g + i;
                    // otherwise t is cleared and no frame is reposted.
                    if (scroller.g <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scroller.g + scroller.i) {
                        if (!helper.e()) {
                            helper.t = false
                        } else {
                            // s sends a one-shot ACTION_CANCEL (action 3) at 0,0 to helper.h
                            // before the first scroll step, then is cleared.
                            if (helper.s) {
                                helper.s = false
                                val uptimeMillis = SystemClock.uptimeMillis()
                                val obtain = MotionEvent.obtain(
                                    uptimeMillis,
                                    uptimeMillis,
                                    3,
                                    0.0f,
                                    0.0f,
                                    0
                                )
                                helper.h.onTouchEvent(obtain)
                                obtain.recycle()
                            }
                            val startTime = scroller.f
                            if (startTime == 0L) {
                                throw RuntimeException("Cannot compute scroll delta before calling start()")
                            }
                            val now = AnimationUtils.currentAnimationTimeMillis()
                            val value: Float = scroller.a(now)
                            // factor = 4v - 4v², which is 0 at v = 0 or 1 and peaks at 1 when v =
                            // 0.5. Example: elapsed 16, v = 0.5 and d = 2 give delta = (16 × 1 ×
                            // 2).toInt() = 32.
                            val factor: Float = value * 4.0f + value * value * -4.0f
                            val elapsed: Long = now - startTime
                            // f moves to now so the next frame's elapsed counts only the time
                            // since this step.
                            scroller.f = now
                            val delta = (elapsed.toFloat() * factor * scroller.d).toInt()
                            helper.v.scrollListBy(delta)
                            helper.h.postOnAnimation(this) // for posting task on next frame
                        }
                    } else {
                        helper.t = false
                    }
                }
            }

            4 -> (target as e_2).n(0)

            5 -> {
                val inputLayout = target as TextInputLayout
                inputLayout.h.l.run {
                    performClick()
                    jumpDrawablesToCurrentState()
                }
            }

            6 -> {
                val liveData = target as C_2<Any?>
                // The pending value is taken and the slot reset to C_2.k under liveData.a's lock,
                // so a value stored after the swap waits for a later run; h is called outside the
                // lock.
                val pending = synchronized(liveData.a) {
                    val value = liveData.f
                    liveData.f = C_2.k
                    value
                }
                liveData.h(pending)
            }

            7 -> {
                val task = target as F_2
                // latch.countDown() runs on both the open path and the null-or-cancelled path, so
                // a thread waiting on task.i is released either way.
                val future = task.k
                val latch = task.i
                if (future != null && !future.isCancelled) {
                    var error: Throwable? = null
                    val realm = try {
                        // Any throwable from opening the Realm is kept in error and later handed
                        // to callback.j instead of propagating.
                        K_2.c(task.f.c, true).b(task.f, task.h, w_2.h)
                    } catch (e: Throwable) {
                        error = e
                        null
                    }
                    latch.countDown()
                    val callback = task.g
                    if (realm != null) {
                        val syncRealm = realm as z_2
                        val repository = callback.g as NoteSyncRepository
                        // The old user results have b() called and the field is cleared before the
                        // new query runs, so the repository holds one result set at a time. The
                        // new query filters WeeUser on userId equal to user.a.g() and gets a
                        // WeeItemSyncListener of kind 2.
                        repository.syncStatus().h(H2.f_2(2, null))
                        val previous = repository.userResults
                        if (previous != null) {
                            previous.b()
                        }
                        repository.userResults = null
                        val query = syncRealm.j0(WeeUser::class.java)
                        val user = callback.h as User
                        query.c("userId", user.a.g())
                        val results = query.f()
                        repository.userResults = results
                        if (results != null) {
                            results.a(WeeItemSyncListener(syncRealm, user, repository, 2))
                        }
                        // currentState is recomputed only after userResults has been replaced, and
                        // the realm is published through realmState().i last.
                        repository.currentState = repository.computeState()
                        repository.realmState().i(syncRealm)
                    } else {
                        callback.j(error)
                    }
                } else {
                    latch.countDown()
                }
            }

            8 -> {
                target as TaskRunner
                throw NullPointerException()
            }

            9 -> {
                val subscriptions = target as OsSubscriptionSet
                try {
                    subscriptions.update(null)
                    throw NullPointerException()
                } catch (e: Throwable) {
                    subscriptions.j.post(TaskRunner(8, this, e))
                }
            }

            10 -> {
                val view = target as n0_2
                view.q = null
                view.drawableStateChanged()
            }

            11 -> {
                val autoComplete = target as SearchAutoComplete
                // The keyboard is requested once per set k flag; k is cleared after the request.
                if (autoComplete.k) {
                    (autoComplete.context.getSystemService("input_method") as InputMethodManager).showSoftInput(autoComplete, 0)
                    autoComplete.k = false
                }
            }

            12 -> {
                val menuView = (target as Toolbar).f
                if (menuView != null) {
                    menuView.y?.l()
                }
            }

            13 -> {
                val fastScroller = target as t0.l_2
                // State 1 cancels the running animator first, state 2 proceeds directly, and any
                // other state returns untouched. Then A becomes 3 and the animator runs from its
                // current value down to 0 over 500 ms; from 0.6, for example, it fades to 0 in
                // half a second.
                when (fastScroller.A) {
                    1 -> {
                        fastScroller.z.cancel()
                    }
                    2 -> {
                    }
                    else -> {
                        return
                    }
                }
                fastScroller.A = 3
                val valueAnimator = fastScroller.z
                valueAnimator.setFloatValues((valueAnimator.animatedValue as Float), 0.0f)
                valueAnimator.duration = 500
                valueAnimator.start()
            }

            else -> {
                // The refresh runs only if tracker.a() is true, f is atomically flipped from true
                // to false, and F() on the database returns false. The compareAndSet lets just one
                // run proceed per setting of f. c() is called before reading, W() after a
                // successful read, and o() in finally even when the read throws.
                val tracker = target as l_2
                val lock = tracker.a.h.readLock()
                lock.lock()
                val invalidatedTables: Set<Int> = try {
                    if (tracker.a() && tracker.f.compareAndSet(true, false) && !tracker.a.h().N().F()) {
                        val database = tracker.a.h().N()
                        database.c()
                        try {
                            val tables = fetchInvalidatedTables()
                            database.W()
                            tables
                        } finally {
                            database.o()
                        }
                    } else {
                        // Returning here still runs the outer finally, so the read lock is
                        // released on this path too.
                        return
                    }
                } catch (e: IllegalStateException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } catch (e: SQLiteException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } finally {
                    lock.unlock()
                }
                if (invalidatedTables.isNotEmpty()) {
                    // notifica a cada observador las tablas modificadas
                    synchronized(tracker.j_2) {
                        for (entry in tracker.j_2) {
                            entry.value.a(invalidatedTables)
                        }
                    }
                }
            }
        }
    }
}
