/*
 * Routes a Realm change notification by kind. Kinds 0 and 1 forward only the change set to the
 * activity, tagged with a list type. Kind 2 walks the change set's modified indices and checks
 * each of those items against the widgets. Insertions and deletions are not walked there, because
 * changes holds only modified indices.
 */
package app.listeners

import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommonIfNeeded
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

/**
 * Change listeners MenuActionHandler puts on the activity's queries once the realm is loaded.
 * Kind 0: the trash results, passed on as list type 1. Kind 1: the reminders, list type 2.
 * Kind 2: all items; the widgets showing a changed item are refreshed.
 */
class ResultsListener(private val main: ActivityMain, private val kind: Int) : OrderedRealmCollectionChangeListener<RealmResults<WeeItem>> {
    override fun onChange(results: RealmResults<WeeItem>, changeSet: OrderedCollectionChangeSet) {
        when (kind) {
            0 -> main.onRealmChange(1, changeSet)
            1 -> main.onRealmChange(2, changeSet)
            else -> for (i in changeSet.changes) main.updateWidgetsCommonIfNeeded(results[i])
        }
    }
}
