/*
 * Adapts Retrofit call results and billing-client connection events into calls on a single untyped
 * target. For Retrofit, kind selects both the type that target is cast to and the result contract.
 * Most kinds pass null or a parsed body on success, the error body text or "Unknown error" on an
 * HTTP failure, and a fixed connection message when the call itself fails. The billing methods
 * ignore kind and always treat target as a StoreManager. Pairing a kind with a target of the wrong
 * type fails with a ClassCastException only when a result arrives.
 */
package app.network

import app.storage.InvokeAction
import app.sync.AccountRequestCallback
import app.sync.SyncResponseHandler
import app.ui.callbacks.DispatchingCallback
import utils.StoreManager
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shared callback implementation; [kind] selects the behaviour and what [target] holds.
 */
class MultiCallback<T>(
    var target: Any?,
    val kind: Int
) :
    Callback<T>,
    BillingClientStateListener {

    /**
     * Posts 0 only while the purchase state holds no value, so a disconnect never overwrites a
     * state already set.
     */
    override fun onBillingServiceDisconnected() {
        val viewModel = target as StoreManager
        if (viewModel.getPurchaseState().value == null)
            viewModel.getPurchaseState().postValue(0)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode: Int = billingResult.responseCode
        val viewModel = target as StoreManager
        // Zero is the billing library's OK response code; for any other code the state is left as
        // it is, unless it is still empty, in which case it gets 0.
        if (responseCode == 0) {
            viewModel.refresh(false)
        } else {
            billingResult.debugMessage
            billingResult.debugMessage
            if (viewModel.getPurchaseState().value == null) {
                viewModel.getPurchaseState().postValue(0)
            }
        }
    }

    /**
     * A transport failure produces no HTTP response, so every kind reports a fixed message, with
     * three exceptions. Kind 4 passes the throwable's message, which may be null. Kind 8 just runs
     * its action. The default passes 0 where onResponse would pass a status code.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        when(kind) {
            9 -> {
                t.message
                (target as (Any?) -> Unit).invoke("Failed to connect to the server")
            }
            3 -> {
                t.message
                (target as (Any?) -> Unit).invoke("Failed to connect to the server")
            }
            10 -> {
                t.message
                (target as AccountRequestCallback).invoke(null, null, "Failed to connect to the server")
            }
            4 -> {
                t.message
                (target as AccountRequestCallback).invoke(null, null, t.message)
            }
            6 -> {
                t.message
                (target as SyncResponseHandler)
                    .invoke(null,"Failed to connect to the server")
            }
            5 -> {
                t.message
                (target as DispatchingCallback)
                    .invoke("Failed to connect to the server")
            }
            7 -> {
                t.message
                (target as (Any?, Any?) -> Unit).invoke(
                    null, "Failed to connect to the server")
            }
            8 -> {
                (target as InvokeAction).invoke()
            }
            else -> {
                (target as DispatchingCallback).invoke(0)
            }
        }
    }

    /**
     * Each branch reads isSuccessful, which is true for 2xx codes, and pulls the error body text
     * only on the failing side.
     */
    override fun onResponse(call: Call<T>, response: Response<T>) {
        when (kind) {
            9 -> {
                response.isSuccessful.also { success ->
                    (target as (Any?) -> Unit).invoke(if (success) null else
                        response.errorBody()?.string() ?: "Unknown error")
                }
            }
            3 -> {
                val success = response.isSuccessful
                (target as (Any?) -> Unit)
                    .invoke(if (success) null else response.errorBody()?.string() ?: "Unknown error")
            }
            10 -> {
                response.message().let { message ->
                    response.isSuccessful.also { success ->
                        if (success) {
                            // A null body becomes the text "null", which is one part, so it takes
                            // the failure path. "abc,xyz" gives (abc, xyz, null), while "a,b,c"
                            // has three parts and is rejected.
                            response.body().toString().split(",").let {
                                if (it.size == 2) (target as AccountRequestCallback).invoke(
                                    it[0], it[1], null)
                                else (target as AccountRequestCallback).invoke(
                                    null, null, "Could not sign in. Please try again later.")
                            }
                        } else (target as AccountRequestCallback).invoke(null,
                            null, response.errorBody()?.string() ?: "Unknown error")
                    }
                }
            }

            4 -> {
                response.message().let { message ->
                    response.isSuccessful.also { success ->
                        if (success) {
                            // The body must be a String or the cast throws. A null body, or one
                            // that does not split into exactly two parts, still counts as success
                            // and reports the account-created text in the third argument.
                            response.body()
                                .let { if (it == null) null else it as String }
                                .let { if (it == null) null else it.split(",") }
                                .let { if (it == null) null else if (it.size == 2) it else null }
                                .let { it?.let {
                                    (target as AccountRequestCallback).invoke(
                                        it[0],
                                        it[1],
                                        null)
                                } ?:
                                (target as AccountRequestCallback).invoke(
                                    null, null, "Account created. Please sign in now.")
                                }
                        } else {
                            val errorMessage = response.errorBody()
                                ?.string() ?: "Unknown error"
                            (target as AccountRequestCallback).invoke(null, null, errorMessage)
                        }
                    }
                }
            }
            // Kind 6 passes the typed body as it is, with a null error.
            6 -> {
                response.code().let { statusCode ->
                    response.isSuccessful.also { success ->
                        if (success) (target as SyncResponseHandler)
                            .invoke(response.body(), null)
                        else (target as SyncResponseHandler)
                            .invoke(null, response.errorBody()?.string() ?: "Unknown error")
                    }
                }
            }
            5 -> {
                response.message().let { message ->
                    response.isSuccessful.also { success ->
                        (target as DispatchingCallback).invoke(if (success) null else
                            response.errorBody()?.string() ?: "Unknown error" )
                    }
                }
            }
            // A null body reaches the target as the text "null", not as a null value.
            7 -> {
                response.isSuccessful.also { success ->
                    if (success) (target as (Any?, Any?) -> Unit).invoke(response.body().toString(), null)
                    else (target as (Any?, Any?) -> Unit).invoke(
                        null, response.errorBody()?.string() ?: "Unknown error")
                }
            }
            // Kind 8 ignores the outcome; its action runs on success and failure alike.
            8 -> {
                (target as InvokeAction).invoke()
            }
            else -> {
                // The default passes null on success and the numeric status, such as 404, on
                // failure, unlike the 0 that onFailure sends.
                response.isSuccessful.also { success ->
                    (target as DispatchingCallback).invoke(if (success) null else response.code())
                }
            }
        }
    }
}
