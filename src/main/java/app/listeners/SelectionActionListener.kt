/*
 * Applies a dialog's confirm action to the items selected in a notes list, either marking them for
 * termination or restoring them from deletion. A restore clears dateDeleted, gives each item a new
 * order value and sends partial MongoNote or MongoFolder records through the realm manager.
 * Termination changes only local Realm state. Both paths show a count toast, close the dialog and
 * clear the selection.
 */
package app.listeners

import android.view.View
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.terminateContentsIfNeeded
import java.util.ArrayList

class SelectionActionListener(private val selected: LinkedHashSet<WeeItem>, private val deleting: Boolean,
                                       private val activity: ActivityMain, private val owner: NotesFragment?) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The count is taken before any change. An empty set still shows a toast, with 0.
        val count = selected.size
        if (deleting) {
            val realmManager = activity.getRealmManager()
            if (selected.isNotEmpty()) {
                run { realmManager.getLocalRealm()?.beginTransaction() }

                for (item in selected) {
                    // The item's contents are handled before its own termination flag is set, and
                    // both happen in the same transaction.
                    item.terminateContentsIfNeeded()
                    item.termination = true
                }

                run { realmManager.getLocalRealm()?.commitTransaction() }
            }
            val prompt = activity.getString(R.string.prompt_terminate_selected, count)
            activity.showToast(prompt)

        } else {
            val realmManager = activity.getRealmManager()
            if (selected.isNotEmpty()) {
                val updatedNotes = ArrayList<MongoNote>()
                val updatedFolders = ArrayList<MongoFolder>()

                var folderTime = System.currentTimeMillis()
                run { realmManager.getLocalRealm()?.beginTransaction() }

                // each restored item is ordered one second after the previous one
                var offset = 0L
                for (item in selected) {
                    item.dateDeleted = null

                    // For example, with folderTime 1,000,000, three items get 1,000,000, 1,001,000
                    // and 1,002,000. They follow the LinkedHashSet's insertion order, so restored
                    // items keep the order in which they were selected.
                    item.millisOrder = folderTime + offset
                    offset += 1000

                    // Folders and notes go into separate lists because pushUpdates takes notes
                    // first and folders second.
                    if (item.isFolder) {
                        val mongoFolder = MongoFolder(item._id.toHexString())
                        mongoFolder.millisDeleted = 0
                        mongoFolder.millisOrder = item.millisOrder
                        mongoFolder.container = ""
                        updatedFolders.add(mongoFolder)
                    } else {
                        val mongoNote = MongoNote(item._id.toHexString())
                        mongoNote.millisDeleted = 0
                        mongoNote.millisOrder = item.millisOrder
                        mongoNote.container = ""
                        updatedNotes.add(mongoNote)
                    }
                }
                run { realmManager.getLocalRealm()?.commitTransaction() }

                realmManager.pushUpdates(updatedNotes, updatedFolders)
            }

            val prompt = activity.getString(R.string.prompt_undeleted_selected, count)
            activity.showToast(prompt)
        }
        activity.hideDialog()

        // After either action the adapter's selection is cleared and the count is set to 0. When
        // owner is null, only the count resets.
        owner?.adapter?.selectedItems?.clear()
        activity.setSelectedCount(0)
    }
}
