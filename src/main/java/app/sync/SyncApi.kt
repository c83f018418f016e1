package app.sync

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.data.models.SyncResponse
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sync.ApiCallback

/**
 * Shared by every sync call. Each call runs asynchronously and reports only through the callback
 * passed in.
 */
object SyncApi {
    val gson: Gson = GsonBuilder().create()

    /**
     * All three timeouts are 60 seconds, so a stalled call can delay its callback by up to a
     * minute per phase.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Reading value inside the initializer builds Retrofit as soon as SyncApi is first used.
     */
    val api: SyncEndpoints = lazy {
        Retrofit.Builder()
            // The server address is a setting: -Dsync.base.url=... (tests point it at a local server).
            .baseUrl(System.getProperty("sync.base.url", "https://sync.example/"))
            .client(httpClient)
            // Callbacks on the main thread, as Retrofit delivers them on Android (this host is a JVM).
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }.value.create(SyncEndpoints::class.java)

    fun postNotes(
        changeIds: List<String>,
        sessionId: String,
        onComplete: (SyncResponse?, String?) -> Unit
    ) {
        api.postNotes(sessionId, changeIds).enqueue(ResponseCallback(onComplete, 0))
    }

    fun postFolder(folder: MongoFolder, sessionId: String, onComplete: (Int?) -> Unit) {
        api.postFolder(sessionId, folder).enqueue(StatusCallback(onComplete, 0))
    }

    fun postNote(note: MongoNote, sessionId: String, onComplete: (Int?) -> Unit) {
        api.postNote(sessionId, note).enqueue(StatusCallback(onComplete, 1))
    }

    fun sendDeletions(sessionId: String?, ids: List<String>) {
        // With no session the deletions are dropped. No request is sent and nothing is reported
        // back.
        sessionId ?: return

        api.deleteNotes(sessionId, ids).enqueue(ApiCallback(0))
    }

    fun sendSyncRequest(
        syncRequest: SyncRequest,
        sessionId: String,
        onComplete: (SyncResponse?, Int?) -> Unit
    ) {
        api.sendSyncRequest(sessionId, syncRequest).enqueue(ResponseCallback(onComplete, 1))
    }

    fun updateFolder(folder: MongoFolder, sessionId: String, onComplete: (Int?) -> Unit) {
        api.updateFolder(sessionId, folder)
            .enqueue(StatusCallback(onComplete, 2))
    }

    fun updateNote(note: MongoNote, sessionId: String, onComplete: (Int?) -> Unit) {
        api.updateNote(sessionId, note).enqueue(StatusCallback(onComplete, 3))
    }
}

/**
 * Answer of a fetch (kind 0: the error is the error body text, or a connection message) or of a
 * sync request (kind 1: the error is the HTTP status code, 0 when the server was not reached).
 * Success passes the body and a null error.
 */
@Suppress("UNCHECKED_CAST")
class ResponseCallback<E>(private val onComplete: (SyncResponse?, E?) -> Unit, private val kind: Int) : Callback<SyncResponse> {
    override fun onResponse(call: Call<SyncResponse>, response: Response<SyncResponse>) {
        if (response.isSuccessful) onComplete(response.body(), null)
        else if (kind == 0) onComplete(null, (response.errorBody()?.string() ?: "Unknown error") as E)
        else onComplete(null, response.code() as E)
    }

    override fun onFailure(call: Call<SyncResponse>, t: Throwable) {
        if (kind == 0) onComplete(null, "Failed to connect to the server" as E)
        else onComplete(null, 0 as E)
    }
}

/**
 * Answer of an upload (kinds 0 post folder, 1 post note, 2 update folder, 3 update note, handled
 * alike): null on success, the HTTP status code on failure, 0 when the server was not reached.
 */
class StatusCallback(private val onComplete: (Int?) -> Unit, private val kind: Int) : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        onComplete(if (response.isSuccessful) null else response.code())
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        onComplete(0)
    }
}
