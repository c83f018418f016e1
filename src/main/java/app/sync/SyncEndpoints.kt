/*
 * Declares the sync server's calls for Retrofit, which builds the implementation; each method only
 * returns a Call, and nothing is sent until the caller executes or enqueues it. Account and
 * purchase calls carry just a body, while change, note, folder and sync calls also need the
 * current session id.
 */
package app.sync

import com.obbelix.widget.stickynotes.data.models.MongoAccount
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.models.MongoPurchase
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.data.models.SyncResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The sync server's endpoints (base URL in SyncApi). The session id travels in the "session-id"
 * header; bodies are JSON (Gson). Calls whose answer is read as text return Call<String>, the
 * others Call<Void>.
 */
interface SyncEndpoints {
    /**
     * The answer is read as a String, so the Retrofit client must have a converter that can
     * produce one.
     */
    @POST("account/login")
    fun login(@Body account: MongoAccount): Call<String>

    @POST("account/signup")
    fun signUp(@Body account: MongoAccount): Call<String>

    @POST("account/logout")
    fun logout(@Header("session-id") sessionId: String): Call<Void>

    @POST("account/create")
    fun createAccount(@Body account: MongoAccount): Call<Void>

    @POST("account/security-answer")
    fun answerSecurityQuestion(@Body account: MongoAccount): Call<Void>

    @POST("account/temp-password")
    fun sendTempPassword(@Body account: MongoAccount): Call<String>

    @POST("account/update")
    fun updateAccount(@Body account: MongoAccount): Call<Void>

    @POST("purchase")
    fun sendPurchase(@Body purchase: MongoPurchase): Call<Void>

    /** Fetches the server's changes: those with the given change ids, or all pending ones for an empty list. */
    @POST("changes")
    fun postNotes(@Header("session-id") sessionId: String, @Body changeIds: List<String>): Call<SyncResponse>

    /**
     * The ids go out as a JSON array in the body.
     */
    @POST("changes/delete")
    fun deleteNotes(@Header("session-id") sessionId: String, @Body ids: List<String>): Call<Void>

    /**
     * Note and folder calls send the whole item as JSON; with Call<Void> the caller sees only the
     * status, never a body.
     */
    @POST("note")
    fun postNote(@Header("session-id") sessionId: String, @Body note: MongoNote): Call<Void>

    @POST("note/update")
    fun updateNote(@Header("session-id") sessionId: String, @Body note: MongoNote): Call<Void>

    @POST("folder")
    fun postFolder(@Header("session-id") sessionId: String, @Body folder: MongoFolder): Call<Void>

    @POST("folder/update")
    fun updateFolder(@Header("session-id") sessionId: String, @Body folder: MongoFolder): Call<Void>

    /**
     * Apart from postNotes, this is the only call whose answer body is parsed, here into a
     * SyncResponse.
     */
    @POST("sync")
    fun sendSyncRequest(@Header("session-id") sessionId: String, @Body syncRequest: SyncRequest): Call<SyncResponse>
}
