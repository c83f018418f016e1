/*
 * Lists notes and folders from a Realm query, choosing a row layout per item and handling
 * multi-selection and drag-and-drop. getItemViewType picks a type from viewMode, showNested, the
 * password and the background. onCreateViewHolder maps that type to a layout and holder, and
 * onBindViewHolder passes the item to the holder. Selection lives in selectedItems and drag state
 * in dragItemSingleton, which the primary constructor accepts so that several adapters can work on
 * the same collections. Selection counts go to ActivityMain, and holders call the companion
 * helpers to start drags, handle drops, and set alpha and selection marks.
 */
package adapters.holders

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.obbelix.widget.stickynotes.utils.hasPass
import com.obbelix.widget.stickynotes.utils.noteCount
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import com.obbelix.widget.stickynotes.utils.TYPE_FOLDER_CONTENTS
import com.obbelix.widget.stickynotes.utils.TYPE_FOLDER_CONTENTS_V
import com.obbelix.widget.stickynotes.utils.TYPE_FOLDER_UNIT
import com.obbelix.widget.stickynotes.utils.TYPE_FOLDER_UNIT_V
import com.obbelix.widget.stickynotes.utils.TYPE_NOTE
import com.obbelix.widget.stickynotes.utils.TYPE_NOTE_THEMED
import com.obbelix.widget.stickynotes.utils.TYPE_NOTE_THEMED_V
import com.obbelix.widget.stickynotes.utils.TYPE_NOTE_USER_IMAGE
import com.obbelix.widget.stickynotes.utils.TYPE_NOTE_USER_IMAGE_V
import com.obbelix.widget.stickynotes.utils.TYPE_NOTE_V
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import io.realm.RealmResults
import io.realm.Sort

class NoteAdapter(
    var dataSet: RealmResults<WeeItem>,
    var viewMode: Int,
    var showNested: Boolean,
    val mContext: Context,
    val folderLevel: Int,
    val selectedItems: LinkedHashSet<WeeItem>,
    val dragItemSingleton: ArrayList<WeeItem>,
    val dragEnabledSingleton: ArrayList<Boolean>,
    val isNested: Boolean,
    val onItemClick: (WeeItem, View) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * When true, taps go through the selection logic in toggleSelection instead of straight to
     * onItemClick.
     */
    var selectionMode = false
    /**
     * Images from this loader are decoded as software bitmaps rather than hardware bitmaps.
     */
    val imageLoader: ImageLoader = ImageLoader(mContext).newBuilder().allowHardware(false).build()

    /**
     * Convenience form that creates a fresh, unshared selection set and drag list and sets
     * isNested to false; only the drag-enabled flags come from the caller.
     */
    constructor(
        dataSet: RealmResults<WeeItem>,
        viewMode: Int,
        showNested: Boolean,
        context: Context,
        folderLevel: Int,
        dragEnabledItems: ArrayList<Boolean>,
        onItemClick: (WeeItem, View) -> Unit
    ) : this(
        dataSet,
        viewMode,
        showNested,
        context,
        folderLevel,
        LinkedHashSet(),
        ArrayList(),
        dragEnabledItems,
        false,
        onItemClick
    )

    override fun getItemCount(): Int = dataSet.size

    override fun getItemViewType(position: Int): Int {
        val item = dataSet[position]

        // viewMode 0 uses the plain types and any other mode uses the _V types, with the same
        // order of checks: folder first, then user image, then theme. For example, a folder with
        // showNested on and hasPass() false becomes TYPE_FOLDER_CONTENTS, while one with hasPass()
        // true becomes TYPE_FOLDER_UNIT.
        if (viewMode == 0) {
            return when {
                item?.isFolder == true -> if (showNested && !item.hasPass()) TYPE_FOLDER_CONTENTS else TYPE_FOLDER_UNIT
                item?.bgImageData != null -> TYPE_NOTE_USER_IMAGE
                item?.bgTheme == 0 -> TYPE_NOTE
                else -> TYPE_NOTE_THEMED
            }
        }

        return when {
            item?.isFolder == true -> if (showNested && !item.hasPass()) TYPE_FOLDER_CONTENTS_V else TYPE_FOLDER_UNIT_V
            item?.bgImageData != null -> TYPE_NOTE_USER_IMAGE_V
            item?.bgTheme == 0 -> TYPE_NOTE_V
            else -> TYPE_NOTE_THEMED_V
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Folder units in both modes reach the else branch, which binds the row inline instead of
        // through a holder bind method.
        when (holder.itemViewType) {
            TYPE_FOLDER_CONTENTS, TYPE_FOLDER_CONTENTS_V -> (holder as NoteGroupHolder).bind(dataSet[position])
            TYPE_NOTE, TYPE_NOTE_V -> (holder as NoteHolder).bind(dataSet[position])
            TYPE_NOTE_THEMED, TYPE_NOTE_THEMED_V -> (holder as NoteLayoutHolder).bind(dataSet[position])
            TYPE_NOTE_USER_IMAGE, TYPE_NOTE_USER_IMAGE_V -> (holder as NoteImageHolder).bind(dataSet[position])
            else -> {
                val folderHolder = holder as FolderHolder
                val item = dataSet[position]
                val holderPosition = folderHolder.bindingAdapterPosition
                val itemView = folderHolder.itemView
                val adapter = folderHolder.adapter
                // Hides the row while its item is being dragged and restores full alpha otherwise,
                // since a recycled view may still be hidden.
                updateDragAlpha(adapter, holderPosition, itemView)
                val cardColor = item?.bgColor?.parseToColorInt("#FFD200")
                val title = item?.text
                val contentCount = item?.contents?.size
                val hasPass = item != null && item.hasPass()
                val selectedSet = adapter.selectedItems
                // A member counts as selected when its containing folder is selected, because
                // selecting a folder replaces its members in the set.
                val isSelected = item in selectedSet || item?.container in selectedSet
                folderHolder.folderView.bindFolder(cardColor, title, contentCount, hasPass, isSelected)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId = when (viewMode) {
            0 -> {
                when (viewType) {
                    TYPE_NOTE -> R.layout.list_row_item
                    TYPE_FOLDER_CONTENTS -> R.layout.list_row_folder_carousel
                    TYPE_NOTE_THEMED -> R.layout.list_row_item_layout
                    TYPE_NOTE_USER_IMAGE -> R.layout.list_row_item2
                    else -> R.layout.list_row_folder
                }
            }

            else -> {
                when (viewType) {
                    TYPE_NOTE_V -> R.layout.list_row_item_list
                    TYPE_FOLDER_CONTENTS_V -> R.layout.list_row_folder_carousel_list
                    TYPE_NOTE_THEMED_V -> R.layout.list_row_item_layout_list
                    TYPE_NOTE_USER_IMAGE_V -> R.layout.list_row_item2_list
                    else -> R.layout.list_row_folder_list
                }
            }
        }
        val view = LayoutInflater.from(viewGroup.context).inflate(layoutId, viewGroup, false)

        // TYPE_FOLDER_UNIT_V and any unlisted type fall back to FolderHolder, matching the
        // list_row_folder layouts chosen above.
        return when (viewType) {
            TYPE_FOLDER_CONTENTS, TYPE_FOLDER_CONTENTS_V -> NoteGroupHolder(this, view)
            TYPE_FOLDER_UNIT -> FolderHolder(this, view)
            TYPE_NOTE, TYPE_NOTE_V -> NoteHolder(this, view)
            TYPE_NOTE_THEMED, TYPE_NOTE_THEMED_V -> NoteLayoutHolder(this, view)
            TYPE_NOTE_USER_IMAGE, TYPE_NOTE_USER_IMAGE_V -> NoteImageHolder(this, view)
            else -> FolderHolder(this, view)
        }
    }

    /**
     * Ends a drag by emptying the drag list and refreshing the dragged item's row, or its
     * container's row when the item sits inside a folder shown here, so that updateDragAlpha makes
     * it visible again.
     */
    fun resetDragState() {
        if (dragItemSingleton.isEmpty()) return

        // The item is read before the clear, because getDragItem reads the same list.
        val dragItem = getDragItem()
        dragItemSingleton.clear()
        if (dataSet.contains(dragItem)) {
            notifyItemChanged(dataSet.indexOf(dragItem))
        } else {
            notifyItemChanged(dataSet.indexOf(dragItem?.container))
        }
    }

    /**
     * The most recently added entry is the current drag item; the result is null when nothing is
     * being dragged.
     */
    fun getDragItem(): WeeItem? {
        return dragItemSingleton.lastOrNull()
    }

    /**
     * Outside selection mode a tap is simply forwarded to onItemClick. In selection mode it
     * toggles the item while keeping a fully selected folder stored as the folder alone. It then
     * refreshes the row in whichever adapter shows it and reports the new count.
     */
    fun toggleSelection(view: View, item: WeeItem, nestedAdapter: NoteAdapter?) {
        if (!selectionMode) {
            onItemClick.invoke(item, view)
            return
        }
        // The folder's own select control toggles the whole folder, and an empty folder cannot be
        // selected.
        if (view.id == R.id.selectFolder) {
            val contents = item.contents
            if (contents.isEmpty()) return

            if (selectedItems.contains(item)) {
                selectedItems.remove(item)
            } else {
                // Selecting a folder replaces its individually selected members with the folder
                // itself.
                selectedItems.removeAll(contents)
                selectedItems.add(item)
            }
        } else {
            // A null nestedAdapter means the item is a top-level row, so it is toggled on its own.
            if (nestedAdapter == null) {
                if (selectedItems.contains(item))
                    selectedItems.remove(item)
                else selectedItems.add(item)
            } else {
                val container = item.container ?: return
                val group = container.contents
                // Deselecting one member of a selected folder expands the folder: with folder F
                // holding A, B and C selected, tapping B leaves {A, C}.
                if (selectedItems.contains(container)) {
                    selectedItems.remove(container)
                    selectedItems.addAll(group)
                    selectedItems.remove(item)
                } else {
                    if (selectedItems.contains(item)) {
                        selectedItems.remove(item)
                    } else {
                        selectedItems.add(item)
                        // Selecting the last missing member collapses the members back into the
                        // folder: {A, C} plus B becomes {F}.
                        if (selectedItems.containsAll(group)) {
                            selectedItems.removeAll(group)
                            selectedItems.add(container)
                        }
                    }
                }
            }
        }
        // The tapped row lives in the nested adapter when one is given, so that adapter's index
        // and notification are used.
        if (nestedAdapter != null) {
            nestedAdapter.notifyItemChanged(nestedAdapter.dataSet.indexOf(item))
        } else {
            notifyItemChanged(dataSet.indexOf(item))
        }
        // The displayed count covers every member: each selected folder counts as its contents.
        (mContext as? ActivityMain)?.setSelectedCount(selectedItems.noteCount())
    }

    companion object {
        fun updateSelectionVisibility(
            selectedItem: View,
            item: WeeItem?,
            adapter: NoteAdapter
        ) {
            val selectedSet = adapter.selectedItems
            selectedItem.isVisible = item in selectedSet || item?.container in selectedSet
        }

        fun startDrag(
            adapter: NoteAdapter,
            dragShadow: View,
            itemView: View,
            item: WeeItem
        ): Boolean {
            // Drags start only at folder level 0 and never in selection mode.
            if (adapter.selectionMode || adapter.folderLevel != 0) return false

            // last() throws on an empty list, so dragEnabledSingleton must hold at least one flag;
            // only the newest flag is read.
            val dragEnabled = adapter.dragEnabledSingleton.last()
            val dragItems = adapter.dragItemSingleton
            // With dragging disabled, a drag gesture enters selection mode instead. The item is
            // added first so that resetDragState, which returns early on an empty list, refreshes
            // its row before clearing the list.
            if (!dragEnabled) {
                dragItems.add(item)
                (adapter.mContext as? ActivityMain)?.setSelectionMode(true)
                adapter.resetDragState()
                return false
            }

            // The clip carries only the "weenote" label and a fixed text, while the dragged item
            // itself is tracked in dragItemSingleton.
            itemView.startDragAndDrop(
                ClipData(
                    ClipDescription("weenote", arrayOf("weenote")),
                    ClipData.Item("item0")
                ),
                View.DragShadowBuilder(dragShadow),
                null,
                0
            )
            // The source row is hidden during the drag, and updateDragAlpha keeps it hidden on
            // rebind until resetDragState clears the list.
            itemView.alpha = 0f
            dragItems.add(item)
            return true
        }

        /**
         * Returns a fresh query over the folder's contents, sorted with the highest millisOrder
         * first.
         */
        fun sortedContents(adapter: NoteAdapter, item: WeeItem): RealmResults<WeeItem> {
            return item.contents.where().findAll().sort("millisOrder", Sort.DESCENDING)
        }

        fun handleDrop(
            adapter: NoteAdapter,
            position: Int,
            item: WeeItem?
        ) {
            val dropCameFrom = adapter.getDragItem()

            // There are three cases: a drop onto the item's own container, onto the item itself,
            // or onto another row.
            if (dropCameFrom?.container == adapter.dataSet[position]) {
                // Dropped onto its own container: nothing to move
                adapter.resetDragState()
            } else if (adapter.dataSet[position] == dropCameFrom) {
                // Dropped on itself
                ((adapter.mContext as? ActivityMain)?.moveItemToPosition(
                    position,
                    dropCameFrom
                ))
            } else {
                val parent = adapter.dataSet[position]

                val millisOrder = item?.millisOrder ?: 0L
                // The moved item's order is the millisOrder plus 60000, so 1000 becomes 61000; a
                // missing or zero millisOrder stays 0.
                val order = if (millisOrder != 0L) millisOrder + 60000 else 0L

                // Move the dragged item into the target
                val main = adapter.mContext as? ActivityMain
                // The move is skipped when the activity is unavailable, no drag is recorded, or
                // the item already lives in the target.
                if (main != null && dropCameFrom != null && dropCameFrom.container != parent) {
                    main.getRealmManager().moveItems(listOf(dropCameFrom), parent, order)
                }

                // Refreshes the target row so that it rebinds with its new contents.
                adapter.notifyItemChanged(position)
            }
        }

        fun updateDragAlpha(adapter: NoteAdapter, position: Int, itemView: View) {
            val dragItem = adapter.getDragItem()
            if (dragItem == null) {
                itemView.alpha = 1f
                return
            }

            // Only the row showing the dragged item stays hidden, and every other row is made
            // fully visible.
            if (adapter.dataSet[position] != dragItem) {
                itemView.alpha = 1f
            } else itemView.alpha = 0f
        }
    }
}
