/*
 * Reacts to finished text edits on one of two screens. Kind 0 mirrors the folder editor's title
 * into the preview's name view. Any other kind runs a search on the main screen and moves the
 * change listener from the adapter's data set to the new results.
 */
package app.listeners

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import com.obbelix.widget.stickynotes.ActivityEditFolder
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R

class TitleTextWatcher(private val target: AppCompatActivity, private val kind: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            0 -> {
                val text = s?.toString() ?: return
                val folder = target as ActivityEditFolder
                val view = folder.folderView
                // An empty title falls back to the item's text, then to the default label.
                var name = text.ifEmpty { folder.item?.text }
                val nameView = view.tvFolderName
                if (nameView != null) {
                    // For example, clearing the title with item text "Work" shows "Work", and with
                    // no item text it shows the folder_detail string.
                    nameView.text = name ?: view.context.getString(R.string.folder_detail)
                }
            }
            else -> {
                val query = s?.toString() ?: return
                val main = target as ActivityMain
                val frag = main.getCurrentFragment() ?: return
                // Searching applies only when the current fragment is in mode 3; in other modes
                // typing is ignored.
                if (frag.mode != 3) return
                val results = main.getRealmManager().searchItems(query) ?: return
                val adapter = frag.adapter
                // Listeners on the adapter's current data set are removed before the new results
                // get their own WeeItemChangeListener.
                adapter?.dataSet?.removeAllChangeListeners()
                results.addChangeListener(WeeItemChangeListener(frag, results, 0))
            }
        }
    }
}
