/*
 * Dispatches clicks by mode for reminder, restore, folder and picker actions, casting source and
 * target to what each mode needs. Modes 0 and 1 change Realm objects inside a local transaction
 * and then send partial MongoNote or MongoFolder records through the realm manager. Modes 2 to 5
 * update adapter selection state and redraw the rows that changed. Mode 6 and the remaining modes
 * act on the note editing tools. The secondary constructor fixes mode 1 for restoring a single
 * item.
 */
package app.listeners

import android.view.View
import android.widget.EditText
import adapters.holders.FolderAdapter
import adapters.holders.FolderPickHolder
import adapters.holders.IconPickerAdapter
import adapters.holders.NoteAdapter
import adapters.holders.NoteGroupHolder
import adapters.holders.PickerIconHolder
import adapters.holders.PickerTextHolder
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.cancelPendingNotificationIfNeeded
import com.obbelix.widget.stickynotes.views.DrawView
import com.obbelix.widget.stickynotes.views.NoteEditToolsView
import io.realm.RealmResults

class NoteActionListener
(private val mode: Int, private val source: Any?, private val target: Any?) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {

            0 -> {
                val removeFrom = source as RealmResults<WeeItem>
                // The size is read before the loop, so the toast reports how many reminders were
                // cleared.
                val totalCount = removeFrom.size

                val main = target as ActivityMain
                val manager = main.getRealmManager()

                val mongoObjects = ArrayList<MongoNote>()
                // Local edits are made between beginTransaction() and commitTransaction(). The remote updates are
                // pushed only after z().
                run { manager.getLocalRealm()?.beginTransaction() }

                removeFrom.forEach {
                    val item = it
                    // The notification is cancelled for each item before its dateReminder becomes
                    // null, all within the open transaction.
                    item.cancelPendingNotificationIfNeeded(main)
                    item.dateReminder = null

                    // Each MongoNote carries only the hex id and millisReminder 0, so the push
                    // describes just the cleared reminder.
                    val mongoNote = MongoNote(item._id.toHexString())
                    mongoNote.millisReminder = 0
                    mongoObjects.add(mongoNote)
                }

                run { manager.getLocalRealm()?.commitTransaction() }
                // No folders change here, so the folder list is empty.
                manager.pushUpdates(mongoObjects, emptyList())

                val prompt = main.getString(R.string.prompt_delete_reminder, totalCount)
                main.showToast(prompt)
                main.hideDialog()
            }

            1 -> {
                val main = target as ActivityMain
                val manager = main.getRealmManager()
                // Restoring returns the item to the root: the deletion date and the container link
                // are both cleared in one transaction.
                val weeRoot = source as WeeItem

                run { manager.getLocalRealm()?.beginTransaction() }
                // remove the item from a deletion group if already flagged for deletion
                if (weeRoot.dateDeleted != null) {
                    weeRoot.dateDeleted = null
                }

                // remove the item from any folder it is in, if not in the root folder
                if (weeRoot.container != null) {
                    // The item is removed from the old folder's contents as well as losing its
                    // container, so neither object still links to the other.
                    weeRoot.container?.contents?.remove(weeRoot)
                    weeRoot.container = null
                }
                run { manager.getLocalRealm()?.commitTransaction() }

                val mongoUser = manager.mongoUser
                // The change is pushed only when the user has a session; without one, only the
                // local restore happens. millisDeleted 0 and an empty container string are sent
                // for the cleared date and container.
                if (mongoUser.sessionId != null) {
                    if (weeRoot.isFolder) {
                        val mongoFolder = MongoFolder(weeRoot._id.toHexString())
                        mongoFolder.millisDeleted = 0
                        mongoFolder.container = ""
                        manager.pushChange(null, mongoFolder)
                    } else {
                        val mongoNote = MongoNote(weeRoot._id.toHexString())
                        mongoNote.millisDeleted = 0
                        mongoNote.container = ""
                        manager.pushChange(mongoNote, null)
                    }
                }
                // The count is 1 because this mode restores a single item.
                main.showToast(main.getString(R.string.prompt_undeleted_selected, 1))
                main.hideDialog()
            }

            2 -> {
                val holder = target as NoteGroupHolder
                val adapter = source as NoteAdapter

                val folder = adapter.dataSet[holder.bindingAdapterPosition] as WeeItem
                // In selection mode an empty group cannot be toggled; outside selection mode every
                // group tap reaches toggleSelection.
                if (!adapter.selectionMode || folder.contents.isNotEmpty()) {
                    adapter.toggleSelection(holder.titleText, folder, null)
                }
            }

            3 -> {
                val mAdapter = source as FolderAdapter
                val mHolder = target as FolderPickHolder
                val position = mHolder.bindingAdapterPosition
                val newItem = mAdapter.items[position] as WeeItem

                // The old index is read before selectedItem changes, so both the new row and the
                // previous row are redrawn. The listener then receives the new folder.
                val oldPos = mAdapter.items.indexOf(mAdapter.selectedItem)
                mAdapter.selectedItem = newItem

                mAdapter.notifyItemChanged(position)
                mAdapter.notifyItemChanged(oldPos)
                mAdapter.listener.invoke(newItem)
            }

            4 -> {
                val mAdapter = source as IconPickerAdapter
                val mHolder = target as PickerTextHolder
                val onSelect = mAdapter.onSelect
                // onSelect fires on every tap, even on the row that is already selected. Only a
                // change of row moves selectedPosition and redraws the old and new rows.
                onSelect.invoke(mAdapter.dataSet[mHolder.bindingAdapterPosition])

                if (mAdapter.selectedPosition != mHolder.bindingAdapterPosition) {
                    mAdapter.notifyItemChanged(mAdapter.selectedPosition)
                    mAdapter.selectedPosition = mHolder.bindingAdapterPosition
                    mAdapter.notifyItemChanged(mHolder.bindingAdapterPosition)
                }
            }

            5 -> {
                val mAdapter = source as IconPickerAdapter
                val mHolder = target as PickerIconHolder
                val onSelect = mAdapter.onSelect

                val position = mHolder.bindingAdapterPosition
                val items = mAdapter.dataSet

                onSelect.invoke(items[position])
                // the last entry never becomes the selected position
                val prevPos = mAdapter.selectedPosition
                val newPos = mHolder.bindingAdapterPosition
                // For example, with 10 icons, a tap on index 9 calls onSelect but leaves the
                // highlight on the previous row.
                if (prevPos != newPos && newPos != (items.size - 1)) {
                    mAdapter.notifyItemChanged(prevPos)
                    mAdapter.selectedPosition = newPos
                    mAdapter.notifyItemChanged(newPos)
                }
            }

            6 -> {
                // The alignment comes from the tapped view's tag; a tag that is not a number
                // throws NumberFormatException.
                val align = Integer.parseInt(v.tag.toString())
                (source as NoteEditToolsView).applyTextAlign(align, target as EditText, false)
            }

            else -> {
                // The pen and eraser sub-menu toggles only when a DrawView is given and it already
                // has content.
                val drawView = source as DrawView?
                if (drawView != null && drawView.hasContent()) {
                    (target as NoteEditToolsView).toggleMenu(target.subMenuPenEraser)
                }
            }
        }
    }

    // This constructor restores one item: it fixes mode 1 and takes the activity first.
    constructor(target: ActivityMain, source: WeeItem) : this(1, source, target)
}
