/*
 * Keeps one application Context reachable anywhere; reading it before it is assigned throws.
 */
package appcontext

import android.content.Context

object AppContextHolder {
    lateinit var appContext: Context
}
