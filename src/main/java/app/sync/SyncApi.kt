package app.sync

import app.network.DecorViewWrapper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.data.models.SyncResponse
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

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
    val api: ScrollChangeListener = lazy {
        Retrofit.Builder()
            .baseUrl("https://sync.example/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }.value.create(ScrollChangeListener::class.java)

    fun postNotes(
        notes: List<MongoNote>,
        sessionId: String,
        onComplete: (SyncResponse?, String?) -> Unit
    ) {
        api.postNotes(sessionId, notes).enqueue(ResponseCallback(onComplete, 0))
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

        api.deleteNotes(sessionId, ids).enqueue(DecorViewWrapper(0))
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
