/*
 * One callback class serving many interfaces: `target` holds the object each callback works on,
 * and `kind` picks the branch in methods that serve several roles. Every method starts by casting
 * `target` to the type it needs, so an instance built with the wrong target fails with a
 * ClassCastException on its first call. Callbacks include opening a database, handling a logout
 * result, bridging a deferred into a future, running realm transactions, building objects by
 * reflection, and maintaining an event store in SQLite. Others lay out an onboarding screen from
 * window insets, POST gzipped JSON over HTTP and receive a purchase query result.
 */
package app.storage

import J0.J_2
import Q.c0_2
import Q.f0_2
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.google.firebase.encoders.EncodingException
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.data.models.LocalChange
import com.obbelix.widget.stickynotes.data.WeeItem
import e3.d0_2
import io.realm.V_2
import io.realm.mongodb.AppException
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.internal.Util
import state.StatusEvent
import viewmodel.AccountViewModel

class TaskDispatcher(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : y0.b_2,
    e2.o_2<Any?>,
    Q.p,
    androidx.concurrent.futures.l_2<Any?>,
    C2.a_2<Any?>,
    io.realm.y_2,
    EventListener.Factory,
    PurchasesResponseListener,
    v1.b_2<Any?> {

    override fun a(configuration: y0.a_2): y0.c_2 {
        val context = target as Context
        val callback = configuration.c
        val name = configuration.b
        // Null and empty names are both rejected before any helper is built, so a configuration
        // without a name never reaches z0.h_2.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return z0.h_2(context, name, callback, true, true)
    }

    /**
     * A null error means success: status 0 is posted, the logged-out flag is set and realm data is
     * refreshed. Any error posts status 3 with the server's message instead.
     */
    override fun b(result: R0.e_2<Any?>) {
        val error = result.h as AppException?
        val viewModel = target as AccountViewModel
        if (error == null) {
            viewModel.getStatus().i(StatusEvent(0, null))
            viewModel.loggedOut = true
            // User and realm data are refreshed only when a realm can be opened; otherwise only
            // the status and the flag change.
            val realm = AccountViewModel.openRealm()
            if (realm != null) {
                viewModel.user = viewModel.currentUser()
                viewModel.getRealmData().i(realm)
            }
            return
        }
        error.errorMessage
        viewModel.getStatus().i(StatusEvent(3, "Could not logout: " + (result.h as AppException).errorMessage))
    }

    /**
     * The deferred in target is tied to the completer through the J_2 callback registered with F,
     * so the future's value arrives through that callback rather than through the returned string.
     */
    override fun c(completer: androidx.concurrent.futures.k_2<Any?>): Any? {
        val deferred: d0_2 = target as e3.z_2
        val callback = J_2(3, completer, deferred)
        deferred.F(true, e3.j(callback, 1))
        return "Deferred.asListenableFuture"
    }

    /**
     * Every call receives its listener from the single EventListener held in target, passed with
     * the call to Util.a.
     */
    override fun create(call: Call): EventListener {
        return Util.a(target as EventListener, call)
    }

    /**
     * Kind 8 deletes the LocalChange held in target and records a sync time; every other kind
     * hands the WeeItem in target to realm.h0.
     */
    override fun d(realm: io.realm.z_2) {
        when (kind) {
            8 -> {
                val localChange: V_2 = target as LocalChange
                try {
                    localChange.deleteFromRealm()
                    // The sync time is written only after the delete succeeds, because an
                    // IllegalStateException from deleteFromRealm jumps straight to the catch.
                    val editor = o2.c_2.t(g3.j.a).edit()
                    editor.putLong("last_time_sync", Date().time)
                    editor.apply()
                } catch (exception: IllegalStateException) {
                    exception.message
                }
            }
            else -> realm.h0(target as WeeItem)
        }
    }

    /**
     * Kind 2 calls the no-argument constructor held in target; any other kind passes the Class in
     * target to e2.t_2.a.a. In both cases every failure is rethrown as a RuntimeException naming
     * the constructor or type.
     */
    override fun e(): Any? {
        return when (kind) {
            2 -> {
                val constructor = target as Constructor<*>
                try {
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + h2.c_2.b(constructor) + "' with no args",
                        e
                    )
                } catch (e: InvocationTargetException) {
                    // The target exception is unwrapped, so the constructor's own failure becomes
                    // the cause rather than the reflection wrapper.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + h2.c_2.b(constructor) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.13.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
            else -> {
                val type = target as Class<*>
                try {
                    // Any exception from this allocation is wrapped together with the type name,
                    // so the message says which class could not be created.
                    e2.t_2.a.a(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type
                                + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * Kinds 13, 14 and 15 each work on the event store inside one transaction; any other kind
     * walks the contexts the store returns.
     */
    override fun execute(): Any? {
        return when (kind) {
            13 -> {
                val store = target as u1.h_2
                val builder = R0.i(5)
                builder.b = null
                builder.c = ArrayList()
                builder.d = null
                builder.e = ""
                val map = HashMap<Any?, Any?>()
                val database = store.a()
                database.beginTransaction()
                try {
                    // J walks the cursor, and the callback built from store, map and builder
                    // gathers the dropped-event rows into the q1.a_2 result.
                    val metrics = u1.h_2.J(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        I0.m_2(store, map, builder, 6)
                    ) as q1.a_2
                    // Marked successful only after the read completes; endTransaction in finally
                    // runs either way, so an exception ends the transaction without commit.
                    database.setTransactionSuccessful()
                    metrics
                } finally {
                    database.endTransaction()
                }
            }
            14 -> {
                val store = target as u1.h_2
                // Example: if store.g.j() gives 10,000,000 and store.i.d is 7,000,000, the cutoff
                // is 3,000,000 and every event stamped below it counts as too old.
                val cutoff = store.g.j() - store.i.d
                val database = store.a()
                database.beginTransaction()
                try {
                    val args = arrayOf(cutoff.toString())
                    // Counting comes before deleting so each transport's total can be recorded as
                    // MESSAGE_TOO_OLD; the same args are used by the delete, so both cover the
                    // same rows.
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.z(count.toLong(), q1.c_2.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if store.z throws
                        // partway through.
                        cursor.close()
                    }
                    // The number of deleted rows becomes the result of this kind.
                    val deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    deleted
                } finally {
                    database.endTransaction()
                }
            }
            15 -> {
                // For kind 15, target holds the store in its i field rather than directly.
                val store = (target as t1.k_2).i as u1.h_2
                val database = store.a()
                database.beginTransaction()
                try {
                    // Clearing the dropped counts and stamping the upload time share one
                    // transaction, so either both take effect or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.g.j())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                null
            }
            else -> {
                // The query result is cast to an iterable of contexts, and each one is passed to
                // initializer.c.a with 1 and false.
                val initializer = target as t1.l_2
                @Suppress("UNCHECKED_CAST")
                val contexts = (initializer.b as u1.h_2).d(D0.s_2(29)) as Iterable<n1.j>
                for (context in contexts) {
                    initializer.c.a(context, 1, false)
                }
                null
            }
        }
    }

    override fun f(view: View, insets: f0_2): f0_2 {
        val impl: c0_2 = insets.a
        // The insets picked by this mask supply the top (b) and bottom (d) values used for both
        // margins.
        val barInsets: I.b_2 = impl.f(519)
        val bottomParams: ViewGroup.MarginLayoutParams =
            view.findViewById<View>(2131296739).layoutParams as B.e_2
        val activity = target as ActivityOnboarding
        val bottomInset = barInsets.d
        // Example: density 2.0 and a bottom inset of 48 px give 70 + 48 = 118 px.
        bottomParams.bottomMargin = (35 * activity.resources.displayMetrics.density).toInt() + bottomInset
        val topParams: ViewGroup.MarginLayoutParams =
            view.findViewById<View>(2131296414).layoutParams as B.e_2
        val topInset = barInsets.b
        // Example: density 3.0 and a top inset of 60 px give 120 + 60 = 180 px.
        topParams.topMargin = (40 * activity.resources.displayMetrics.density).toInt() + topInset
        // keyboard insets
        val keyboardInsets: I.b_2 = impl.f(8)
        val paddedView = view.findViewById<View>(2131296895)
        val keyboardBottom = keyboardInsets.d
        // Example: keyboard bottom 900, bar bottom 48, density 2.0 give 900 − 48 − 100 = 752 px;
        // with the keyboard hidden the result goes negative.
        val padding = keyboardBottom - bottomInset - (50 * activity.resources.displayMetrics.density).toInt()
        // Negative values are clamped to 0, because padding cannot be negative.
        val bottomPadding = if (padding < 0) 0 else padding
        paddedView!!.setPadding(
            paddedView.paddingLeft,
            paddedView.paddingTop,
            paddedView.paddingRight,
            bottomPadding
        )
        // The panel is resized only when the "initView" extra is not 1, the user is signed in, and
        // orientation is 1 (portrait).
        if (activity.intent.getIntExtra("initView", 0) != 1) {
            val viewModel = activity.accountViewModel
            if (viewModel != null && viewModel.isSignedIn() && activity.resources.configuration.orientation == 1) {
                val panel = activity.findViewById<View>(2131296414)
                val displayMetrics = activity.resources.displayMetrics
                val screenHeight = displayMetrics.heightPixels
                val layoutParams = panel.layoutParams
                // Without a keyboard the panel gets a fixed 600 dp; with one it fills the screen
                // between the insets, e.g. 2400 − 60 − 48 = 2292 px.
                layoutParams.height = if (keyboardBottom == 0) {
                    (600 * displayMetrics.density).toInt()
                } else {
                    screenHeight - topInset - bottomInset
                }
                panel.layoutParams = layoutParams
            }
        }
        return f0_2.b
    }

    @Throws(IOException::class)
    fun sendRequest(request: F.p): l1.b_2 {
        val backend = target as l1.c_2
        val tag = "TRuntime." + "CctTransportBackend"
        val url = request.g as URL
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = backend.g
        connection.doOutput = true
        // Redirects are not followed here; 301, 302 and 307 are returned with their Location so
        // the caller decides what to do.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.i_2 as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        // ConnectException and UnknownHostException are subclasses of IOException, so they must be
        // caught first to get 500; other IO or encoding failures give 400.
        try {
            // The nested use blocks close the gzip stream before the connection stream, so the
            // gzip trailer is written before the body ends.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    backend.a.encode(request.h as m1.j, BufferedWriter(OutputStreamWriter(gzipStream)))
                }
            }
        } catch (ex: ConnectException) {
            g3.j.h("CctTransportBackend", "Couldn't open connection, returning with 500", ex)
            return l1.b_2(500, null, 0L)
        } catch (ex: UnknownHostException) {
            g3.j.h("CctTransportBackend", "Couldn't open connection, returning with 500", ex)
            return l1.b_2(500, null, 0L)
        } catch (ex: EncodingException) {
            g3.j.h("CctTransportBackend", "Couldn't encode request, returning with 400", ex)
            return l1.b_2(400, null, 0L)
        } catch (ex: IOException) {
            g3.j.h("CctTransportBackend", "Couldn't encode request, returning with 400", ex)
            return l1.b_2(400, null, 0L)
        }

        val responseCode = connection.responseCode
        val statusTag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        g3.j.f("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        g3.j.f("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))

        // Any non-redirect code other than 200 returns at once with no wait time; only a 200 body
        // is parsed.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return l1.b_2(responseCode, null, 0L)
            }
            return connection.inputStream.use { inputStream ->
                val responseStream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                responseStream.use { stream ->
                    val nextRequestWaitMillis = m1.o_2.a(BufferedReader(InputStreamReader(stream))).a
                    l1.b_2(responseCode, null, nextRequestWaitMillis)
                }
            }
        }
        // Only 301, 302 and 307 reach here; the Location header becomes the redirect URL and the
        // wait stays 0.
        val location = connection.getHeaderField("Location")
        return l1.b_2(responseCode, URL(location), 0L)
    }

    /**
     * Whatever the kind, the function in target receives I2.k_2.I0 applied to the purchase list;
     * billingResult is not read.
     */
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        when (kind) {
            11 -> {
                val purchase = I2.k_2.I0(purchases)
                (target as o2.e_2).invoke(purchase)
            }
            else -> {
                val purchase = I2.k_2.I0(purchases)
                (target as o2.e_2).invoke(purchase)
            }
        }
    }
}
