/*
 * Waits for the first result of the folder query, then detaches itself. If no folder qualifies, it
 * opens the folder editor. Otherwise it fills the horizontal picker with the folders that can take
 * the items being moved. The candidates come from loadSubFoldersInto over the results and the
 * moved items, plus a "none" entry when the items sit in a container. The folder label is reset to
 * a blank, dimmed state, and the picker adapter's FolderSelectListener handles the user's choice.
 */
package app.listeners

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapters.holders.FolderAdapter
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.loadSubFoldersInto
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

/**
 * Builds the folder picker used to move items once the folder query reports back.
 */
class FolderPickerLoadCallback : OrderedRealmCollectionChangeListener<RealmResults<WeeItem>> {

    private var results: RealmResults<WeeItem>
    private var activity: ActivityMain
    private var items: List<WeeItem>
    private var container: WeeItem?

    constructor(results: RealmResults<WeeItem>, activity: ActivityMain, items: List<WeeItem>,
                container: WeeItem?) {
        this.results = results
        this.activity = activity
        this.items = items
        this.container = container
    }

    override fun onChange(collection: RealmResults<WeeItem>, u: OrderedCollectionChangeSet) {
        val folders = collection
        // Only the first (INITIAL) call is handled.
        if (u.state != OrderedCollectionChangeSet.State.INITIAL)
            return

        // Every listener on the results is removed, so no later change reaches this callback even
        // while the picker stays open.
        this.results.removeAllChangeListeners()
        // With no folders at all, the folder editor opens instead of an empty picker. The same
        // happens later if no folder matches.
        if (folders.isEmpty()) {
            activity.hideDialog()
            activity.openFolderEditor(null, 0, true)
            return
        }
        val matchingFolders = ArrayList<WeeItem>()
        val transaction = results.toList()
        // Matches are gathered from a plain list copy of the results, and this.items is passed
        // along to loadSubFoldersInto.
        transaction.loadSubFoldersInto(matchingFolders, this.items)

        if (container != null)
            // Items inside a container get a leading "none" entry with userId "-1", which moves
            // them back to the root.
            matchingFolders.add(0, WeeItem(text = activity.getString(R.string.prompt_none), userId = "-1"))
        // The list can only be empty when there is no container, because the "none" entry makes it
        // non-empty otherwise.
        if (matchingFolders.isEmpty()) {
            activity.hideDialog()
            activity.openFolderEditor(null, 0, true)

            return
        }

        // Until a folder is picked, the label is dimmed to 0.3 and a tap only shows the
        // incomplete-feature toast. FolderSelectListener later replaces both the dimming and the
        // tap action.
        val tvFolder = activity.findViewById<TextView>(R.id.buMainFolder)
        tvFolder.text = activity.getString(R.string.prompt_folder, "")
        tvFolder.alpha = 0.3f
        tvFolder.setOnClickListener(MenuClickListener(activity, 10))

        val rvPicker = activity.findViewById<RecyclerView>(R.id.rvHorizontal)
        val adapter = rvPicker.adapter
        // An existing FolderAdapter is reused: its selection is cleared, it is refreshed and it
        // scrolls to position 0. Otherwise a new adapter is installed and container_folder is
        // wired to open the folder editor.
        if (adapter is FolderAdapter) {
            adapter.items = matchingFolders
            adapter.selectedItem = null
            // The reused path passes mode 0 to FolderSelectListener and the new path passes mode
            // 1. The click handler on container_folder is only set on the first install.
            adapter.listener = FolderSelectListener(activity, tvFolder, this.items, 0)
            adapter.notifyDataSetChanged()
            rvPicker.scrollToPosition(0)
        } else {
            val listener = FolderSelectListener(activity, tvFolder, this.items, 1)
            val folderAdapter = FolderAdapter()
            folderAdapter.items = matchingFolders
            folderAdapter.listener = listener
            // A new adapter is installed only when the list holds no FolderAdapter, including when
            // it holds none at all.
            rvPicker.setAdapter(folderAdapter)
            activity.findViewById<View>(R.id.container_folder).setOnClickListener(MenuClickListener(activity, 11))
        }
    }
}
