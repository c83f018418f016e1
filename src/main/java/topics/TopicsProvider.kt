/*
 * Creates a TopicsProvider only when a_2.a.a() returns 4 or more. It wraps the system
 * TopicsManager in d_2, passing 1 for values of 5 and above and 0 for exactly 4, and lower values
 * give null. fetchTopics starts topicsManager.b in a coroutine on the main dispatcher and passes
 * the resulting Deferred to c_2.a.
 */
package topics

import android.adservices.topics.TopicsManager
import android.content.Context

import f1.c_2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import l0.a_2

import q0.d_2
import q0.f_2

class TopicsProvider(val topicsManager: f_2) {
    companion object {
        @JvmStatic
        fun create(context: Context): TopicsProvider? {
            val sdkVersion = a_2.a.a()
            var topicsManagerCompat: d_2? = null

            if (sdkVersion >= 5) {
                topicsManagerCompat = d_2(context.getSystemService(TopicsManager::class.java), 1)
            } else if (sdkVersion == 4) {
                topicsManagerCompat = d_2(context.getSystemService(TopicsManager::class.java), 0)
            }

            return if (topicsManagerCompat != null) {
                TopicsProvider(topicsManagerCompat)
            } else {
                null
            }
        }
    }

    // Runs the topics request on the main dispatcher and hands it back as a future
    fun fetchTopics(request: q0.a_2) =
        c_2.a(CoroutineScope(Dispatchers.Main).async { topicsManager.b(request) })
}
