/*
 * Dispatches every ActivityMain view click on the kind fixed at construction. The listener keeps
 * no state of its own: each branch calls back into ActivityMain and mostly reads or writes its
 * preferences. Several branches depend on the fragment on screen, whose mode 0 is a folder list
 * and mode 1 the trash. The toggling sort options read the saved option before choosing the next
 * one.
 */
package main

import android.content.Intent
import android.view.View
import androidx.core.content.edit
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.ActivityOnboarding
import app.listeners.MenuClickListener
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.noteCount

/**
 * The clicks of ActivityMain's own views, one kind per view (see ActivityMain.onCreate): 0 closes
 * the open dialog, 1-5 the sort options, 6-7 the layout directions, 8 the folder-contents switch,
 * 9 and 23 the main menu button, 10-12 the add buttons, 13 select all, 14 the gear menu, 15 the
 * move dialog, 16 search, 17 a new folder from the selection, 18 the trash, 19-22 the folder top
 * bar, 24-26 the selection bar (26 restores in the trash), 27 the account row, 28 report a bug, 29 accepts the background
 * colour.
 */
class MainClickListener(private val main: ActivityMain, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> main.hideDialog()
            1 -> main.setSortOption(0)
            // The alphabetical and date-created options flip between their two directions.
            2 -> main.setSortOption(if (main.prefs().getInt("key_sort_option", 0) == 1) 2 else 1)
            // Same toggle for the date-created pair: from 3 a tap gives 4, from anything else it
            // gives 3.
            3 -> main.setSortOption(if (main.prefs().getInt("key_sort_option", 0) == 3) 4 else 3)
            4 -> main.setSortOption(5)
            5 -> main.setSortOption(6)
            6 -> main.setLayoutDirection(0)
            7 -> main.setLayoutDirection(1)
            8 -> {
                val show = !main.isShowFolderContents()
                main.prefs().edit { putBoolean("key_show_folder_contents", show) }
                // When nested contents are hidden the switch's frost drops to alpha 0.1. The
                // adapter is then given the new value and fully redrawn, since any row may change.
                main.findViewById<View>(R.id.flexibleMenuShowFolderContentsLayoutFrost).alpha = if (!show) 0.1f else 1f
                main.updateSubtitle(main.getLayoutDirection(), show)
                main.getCurrentFragment()?.adapter?.let {
                    it.showNested = show
                    it.notifyDataSetChanged()
                }
            }
            // The menu button opens the main menu when it is in its hidden place, else hides it.
            9, 23 -> {
                // The hidden place is 240 dp in pixels, for example 480 px at density 2.0. The
                // float comparison is exact, so a menu caught anywhere else, including between
                // positions, is hidden rather than opened.
                if (main.cvMenuMain.translationX == 240 * main.density) {
                    main.setMenuOpen(false)
                    return
                }
                main.hideMainMenu()
            }
            10 -> {
                // A new note goes into the folder on screen (none in the special lists); with
                // key_new_item_action 0 the editor opens on it.
                val fragment = main.getCurrentFragment()
                val folder = if (fragment?.mode == 0) fragment.weeItem else null
                // The item is stamped with the signed-in account id from the realm manager and
                // saved before the editor may open on it.
                val item = WeeItem(container = folder, userId = main.getRealmManager().getUserAccountId())
                main.getRealmManager().addItem(item)
                if (main.prefs().getInt("key_new_item_action", 0) == 0) main.onItemClick(item, null)
            }
            11 -> main.openSpecialList(2)
            12 -> main.openFolderEditor(null, 0)
            13 -> main.getCurrentFragment()?.adapter?.let {
                it.selectedItems.addAll(it.dataSet)
                // Each selected folder counts as the notes it holds, as a tap or long press counts it.
                main.setSelectedCount(it.selectedItems.noteCount())
                it.notifyDataSetChanged()
            }
            14 -> main.setGearMenuVisible(false)
            15 -> main.showDialog(main.cvDialogMove)
            16 -> main.openSpecialList(3)
            17 -> main.openFolderEditor(null, 0, true)
            18 -> {
                // The delete icon opens the trash, and closes it again when the trash is on screen,
                // leaving the trash's selection mode with it.
                val fragment = main.getCurrentFragment()
                // Selection mode is ended first, so it is not carried into the folder that the
                // trash's container points back to.
                if (fragment?.mode == 1) {
                    main.setSelectionMode(false)
                    main.openNewFolder(fragment.weeItem?.container)
                } else main.openSpecialList(1)
            }
            19 -> main.openList(0, null)
            20 -> main.showDialog(main.cvDialogBGColor)
            21 -> main.getCurrentFolderItem()?.let { main.openFolderEditor(it, 0) }
            22 -> {
                val fragment = main.getCurrentFragment()
                // Only a folder list (mode 0) showing a folder opens the editor in its mode 1. At
                // the root or in a special list the tap does nothing.
                if (fragment?.mode == 0) fragment.weeItem?.let { main.openFolderEditor(it, 1) }
            }
            24 -> main.showDialog(main.dialogShare)
            25 -> {
                // In the trash the selection is deleted for good after the confirm dialog;
                // elsewhere it moves to the trash.
                val fragment = main.getCurrentFragment() ?: return
                if (fragment.mode == 1) {
                    main.showConfirmDialog(false)
                    return
                }
                // The selection is copied before the loop, so the loop walks a fixed list. With no
                // selection the branch returns before touching selection mode.
                val selected = fragment.getSelectedItems()?.toList() ?: return
                for (item in selected) main.getRealmManager().deleteItem(main, item)
                main.setSelectionMode(false)
            }
            // In the trash, where selection mode stays on, the cancel icon keeps the selection
            // after the confirm dialog: the items are restored. Elsewhere it ends selection mode.
            26 -> if (main.getCurrentFragment()?.mode == 1) main.showConfirmDialog(true) else main.setSelectionMode(false)
            27 -> main.startActivity(Intent(main, ActivityOnboarding::class.java))
            // Report a bug: the same mail as the about dialog's feedback link.
            28 -> MenuClickListener(main, 6).onClick(v!!)
            29 -> {
                // hideDialog compares the picked colour with the saved one, so it runs before the
                // new colour is saved.
                val color = main.appBGColorPicker.getCurrentColorHEXString()
                main.hideDialog()
                main.prefs().edit { putString("key_app_bg_color", color) }
            }
        }
    }
}
