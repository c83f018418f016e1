/*
 * Implements Retrofit's Callback with empty bodies, so an enqueued call runs without anyone
 * observing its success, error status or failure.
 */
package sync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for calls whose answer nobody reads (log out, deletions, purchase record): the result
 * and any failure are dropped.
 */
class ApiCallback<T>(val kind: Int) : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
    }
}
