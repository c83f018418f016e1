/*
 * Bundles what a piece of work needs to run: a context, configuration, task executor, processor,
 * work database, work spec and tags. It also keeps a replaceable extras holder.
 */
package app.storage

import J0.e_2
import android.content.Context
import androidx.work.impl.WorkDatabase
import java.util.ArrayList

class WorkerEnvironment(
    context: Context,
    @JvmField val configuration: I0.a_2?,
    @JvmField val taskExecutor: R0.i?,
    @JvmField val processor: e_2?,
    @JvmField val workDatabase: WorkDatabase?,
    @JvmField val workSpec: R0.p?,
    @JvmField val tags: ArrayList<*>?
) {
    /**
     * The application context is stored instead of the passed-in context, so holding this object
     * does not keep that context alive.
     */
    @JvmField
    val appContext: Context = context.applicationContext

    @JvmField
    var runtimeExtras: F.p = F.p(1)
}
