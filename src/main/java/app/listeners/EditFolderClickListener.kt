/*
 * Routes clicks from the folder editor's buttons by kind. Kinds 0 and 1 both close the editor with
 * its result, 2 and 3 open the name and colour-picker menus, and 4 trashes the folder and closes.
 * Any other kind toggles the lock, opening the lock menu when unlocked.
 */
package app.listeners

import android.view.View
import android.widget.Toast
import com.obbelix.widget.stickynotes.ActivityEditFolder
import com.obbelix.widget.stickynotes.R

class EditFolderClickListener(private val folder: ActivityEditFolder, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> folder.finishWithResult()
            1 -> folder.finishWithResult()
            2 -> folder.showMenu(folder.menuName)
            3 -> folder.showMenu(folder.menuColorPicker)
            // trashed is set first, so it is already true when finishWithResult runs.
            4 -> { folder.trashed = true; folder.finishWithResult() }
            else -> {
                // Tapping the lock while locked removes the lock and clears the password fields.
                if (folder.locked) {
                    folder.setLocked(false)
                    val lock = folder.menuLock
                    lock.etPassword.text.clear()
                    lock.etRepeat.text.clear()
                    Toast.makeText(folder, R.string.folder_lock_removed, Toast.LENGTH_SHORT).show()
                } else {
                    folder.showMenu(folder.menuLock)
                }
            }
        }
    }
}
