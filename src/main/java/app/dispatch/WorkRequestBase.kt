/*
 * Abstract base whose three untyped fields, database, state and lazyValue, hold different objects
 * depending on the constructor, and each method casts them back to what its own constructor
 * supplied. The WorkDatabase constructor makes state an AtomicBoolean guarding one lazily built
 * shared statement. acquireStatement hands that statement to one holder at a time and a fresh
 * statement to other callers, and releaseStatement frees it. The listener constructor sets
 * database to the JobCompletionListener and state to the AndroidRealmNotifier used by TaskRunner
 * kind 0 and postError. prepareWork expects state to be a p, validates expedited settings, and
 * replaces database with a new UUID and state with a copy carrying that id.
 */
package app.dispatch

import I0.E_2
import I0.g_2
import R0.p
import androidx.work.impl.WorkDatabase
import callback.JobCompletionListener
import io.realm.internal.android.AndroidRealmNotifier
import io.realm.log.RealmLog
import io.realm.mongodb.AppException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import q3.m_2
import z0.j

abstract class WorkRequestBase {

    /**
     * database.a() is called before the flag check on every path.
     */
    fun acquireStatement(): j {
        (database as WorkDatabase).a()
        // compareAndSet(false, true) succeeds for one caller until releaseStatement resets the
        // flag. Example: A gets the shared statement, B asks while A holds it and gets a fresh one
        // from queryStatement, and after A releases, the next caller gets the shared one again.
        return if ((state as AtomicBoolean).compareAndSet(false, true)) {
            (lazyValue as Lazy<j>).value
        } else queryStatement()
    }

    fun queryStatement(): j {
        val workName = getWorkName()
        val workDatabase: WorkDatabase = database as WorkDatabase
        workDatabase.a()
        workDatabase.b()
        return workDatabase.h().N().d(workName)
    }

    abstract fun getWorkName(): String;

    abstract fun copy(): WorkRequestBase

    abstract fun execute(): Any?;

    abstract fun createResult(): E_2

    fun prepareWork(): E_2 {
        val result = createResult()

        val constraints: I0.d_2 = (state as p).j

        // Any non-empty i_2 or a set e, c or d flag counts here, and it is rejected only when the
        // work is expedited.
        val isMaybeNotificationContentOrAction =
            (constraints.i_2.isNotEmpty() || constraints.e || constraints.c || constraints.d)
        val imWorkSpec = state as p

        if (imWorkSpec.q) {
            if (isMaybeNotificationContentOrAction) {
                throw IllegalArgumentException("Expedited jobs only support network and storage constraints")
            }
            if (imWorkSpec.g > 0L) {
                throw IllegalArgumentException("Expedited jobs cannot be delayed")
            }
        }
        // x is filled only when null, e.g. "a.b.SyncWorker" gives "SyncWorker", and a segment of
        // 200 characters keeps its first 127.
        if ((imWorkSpec.x == null)) {
            // last segment of the class name, at most 127 characters
            val names = imWorkSpec.c.split(".")
           (if (names.size == 1) names[0] else names.last()).apply {
                imWorkSpec.x = if (length > 127) take(127) else this
            }
        }
        // A new UUID is made on each call, and it replaces whatever database held, such as the
        // WorkDatabase from the first constructor.
        val id = UUID.randomUUID()
        database = id
        val idString = id.toString()
        val other = (state as p)
        // Only the id is new. e, f and j are wrapped in fresh g_2 and I0.d_2 instances built from
        // the originals, the other fields pass through, and x is read after the name above was
        // filled in.
        val copied = p(
            idString,
            other.b,
            other.c,
            other.d,
            g_2(other.e),
            g_2(other.f),
            other.g,
            other.h,
            other.i_2,
            I0.d_2(other.j),
            other.k,
            other.l,
            other.m,
            other.n,
            other.o,
            other.p,
            other.q,
            other.r,
            other.s,
            other.u,
            other.v,
            other.w_3,
            other.x,
            524288
        )
        // result came from createResult() before validation and is returned unchanged; only the
        // fields are updated here.
        state = copied
        return result
    }
    fun releaseStatement(statement: j) {
        // Identity comparison: only the shared statement resets the flag, and a fresh one from
        // queryStatement leaves it set. Reading value builds the shared statement if it was never
        // built.
        if (statement === (lazyValue as Lazy<j>).value) {
            (state as AtomicBoolean).set(false)
        }

    }


    var database: Any? = null
    var state: Any? = null
    var lazyValue: Any? = null


    constructor(database: WorkDatabase) {
        this.database = database
        this.state = AtomicBoolean(false)
        // sentencia compartida, creada la primera vez que se usa
        lazyValue = lazy { queryStatement() }
    }

    /**
     * executor is kept in lazyValue, so acquireStatement and releaseStatement do not apply to
     * instances built this way.
     */
    constructor(executor: w2.b_2, callback: JobCompletionListener) {
        this.database = callback
        this.state = AndroidRealmNotifier(null, D1.c_2())
        lazyValue = executor
    }

    /**
     * parent is stored in database and lazyValue stays null.
     */
    constructor(parent: WorkRequestBase, state: m_2) {
        database = parent
        this.state = state
    }

    constructor()

    companion object {
        @JvmStatic
        fun postError(request: WorkRequestBase, error: AppException) {
            val pending = PendingRunnable(0, request, error)
            val notifier = request.state as AndroidRealmNotifier
            val succeeded = notifier.post(pending)
            if (!succeeded) {
                RealmLog.b(error, "An error was thrown, but could not be posted: \n${error.toString()}")
            }
        }
    }
}
