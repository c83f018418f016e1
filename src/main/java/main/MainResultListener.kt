/*
 * Serves two roles, chosen by kind. The insets listener records the top system-bar inset on
 * ActivityMain. The result callbacks turn ActivityEditFolder's reply extras into repository
 * changes and navigation. Each path that reads an item finds it by the id extra in the repository,
 * so an item that is gone by then is skipped without a message.
 */
package main

import android.app.Activity
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.obbelix.widget.stickynotes.ActivityMain

/**
 * Kind 0 takes the window insets of ActivityMain's root view. Kinds 1 and 2 take the results of
 * ActivityEditFolder: 1 a plain edit (new folder, edited or trashed folder), 2 an unlock request.
 */
class MainResultListener(private val main: ActivityMain, private val kind: Int) :
    ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Only the top inset is kept, and the insets are returned unchanged so the rest of the
        // view tree still receives them.
        main.statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
        return insets
    }

    override fun onActivityResult(result: ActivityResult) {
        // A result with no Intent is dropped for every kind, whatever its result code.
        val data = result.data ?: return
        val repo = main.getRealmManager()
        if (kind == 2) {
            // Only a matching password comes back as RESULT_OK; the folder then opens as a list.
            if (result.resultCode == Activity.RESULT_OK) {
                repo.findItem(data.getStringExtra("extra_item_id"))?.let { main.openList(0, it) }
            }
            return
        }
        // A trashed folder comes back cancelled. A new folder trashed before it was saved has
        // nothing to delete.
        if (data.getBooleanExtra("extra_trashed_flag", false)) {
            if (data.getBooleanExtra("extra_new_item_flag", false)) return
            val item = repo.findItem(data.getStringExtra("extra_item_id")) ?: return
            // The parent is taken before the delete, so the screen can fall back to it afterwards.
            val parent = item.container
            repo.deleteItem(main, item)
            // Leaves the trashed folder when it is the one on screen.
            if (main.getCurrentFolderItem() == item) main.openNewFolder(parent)
            return
        }
        if (result.resultCode != Activity.RESULT_OK) return
        val fragment = main.getCurrentFragment()
        if (data.getBooleanExtra("extra_new_item_flag", false)) {
            // The new folder goes inside the folder on screen; from the root list or a special
            // list it goes to the root.
            val parent = if (fragment?.mode == 0) fragment.weeItem else null
            val folder = repo.createFolder(main, parent, data.getStringExtra("extra_new_item_text"),
                data.getStringExtra("extra_new_item_bg"), data.getStringExtra("extra_new_item_pass"))
            repo.addItem(folder)
            // A folder made from a selection takes the selected items.
            if (data.getBooleanExtra("extra_is_move_to_folder", false)) {
                // All moved items share one timestamp, taken once here.
                fragment?.getSelectedItems()?.toList()?.let { repo.moveItems(it, folder, System.currentTimeMillis()) }
                main.setSelectionMode(false)
            }
            return
        }
        // An edited folder on screen gets its header redrawn.
        fragment?.let { main.updateFolderHeader(it.mode, it.weeItem) }
    }
}
