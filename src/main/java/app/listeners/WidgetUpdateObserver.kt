/*
 * Runs when the repository's local realm LiveData emits. It draws the widgets that were waiting,
 * unregisters the provider's pending observer and clears that field so a later onUpdate can wait
 * again. The emitted Realm itself is never read.
 */
package app.listeners

import android.content.Context
import androidx.lifecycle.Observer
import app.sync.NoteSyncRepository
import io.realm.Realm
import kotlin.jvm.internal.Ref

class WidgetUpdateObserver(
    val provider: BaseWidgetProvider,
    val context: Context,
    val appWidgetIds: IntArray,
    val realmHolder: Ref.ObjectRef<NoteSyncRepository>
) : Observer<Realm> {
    override fun onChanged(value: Realm) {
        val realmManager = realmHolder.element
        provider.updateWidgets(context, appWidgetIds, realmManager)
        realmHolder.element.getLocalRealmLiveData().removeObserver(provider.pendingObserver!!)
        provider.pendingObserver = null
    }

}
