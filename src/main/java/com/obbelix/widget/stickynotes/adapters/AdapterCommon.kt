/*
 * Binds a RecyclerView grid of WeeItem notes and folders from a Realm result set, picking one of
 * five cell kinds per item in a horizontal or vertical layout, and routes clicks, long presses and
 * drag-and-drop from those cells to ActivityMain. An expanded folder cell nests a second
 * AdapterCommon over the folder's sorted contents, with the opposite scroll direction. That nested
 * adapter shares the parent's selectedItems, dragItemSingleton and dragEnabledSingleton, so
 * selection and drag state form one set across both levels. A long press either starts a system
 * drag labelled "weenote" and records the dragged item, or, when dragging is off, switches the
 * activity into selection mode; every drag listener rejects drags without that label. Drops become
 * reorders or moves into a folder, both carried out by ActivityMain, and the adapter only notifies
 * the rows whose look depends on the shared state. The extension functions at the end adapt the
 * adapter's calls to ActivityMain and FolderView methods.
 */
package com.obbelix.widget.stickynotes.adapters

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.DragEvent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.view.postDelayed
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import coil.ImageLoader
import coil.request.ImageRequest

import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.getBGResource
import com.obbelix.widget.stickynotes.utils.getContrastColor
import com.obbelix.widget.stickynotes.utils.getHolderResource
import com.obbelix.widget.stickynotes.utils.getStyledTypeface
import com.obbelix.widget.stickynotes.utils.getTextGravity
import com.obbelix.widget.stickynotes.utils.getTopperColor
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
import com.obbelix.widget.stickynotes.views.FolderView

import io.realm.RealmResults
import io.realm.Sort

/**
 * Adapter for one grid level. scrollDirection 0 picks the horizontal layouts and any other value
 * the vertical ones; showContents lets unlocked folders open inline; contentType must be 0 for
 * long presses to do anything. selectedItems, dragItemSingleton and dragEnabledSingleton are
 * passed by reference into every nested adapter, so all levels read and change the same set and
 * lists. dragItemSingleton is used as a one-slot holder read through getDragItem, and the first
 * element of dragEnabledSingleton is the drag on/off flag. onItemClick runs only for clicks made
 * outside selection mode.
 */
class AdapterCommon(
    var dataSet: RealmResults<WeeItem>,
    var scrollDirection: Int,
    var showContents: Boolean,
    private val mContext: Context,
    private val contentType: Int,
    val selectedItems: MutableSet<WeeItem> = mutableSetOf(),
    val dragItemSingleton: MutableList<WeeItem> = mutableListOf(),
    val dragEnabledSingleton: MutableList<Boolean>,
    private val isSubAdapter: Boolean = false,
    private val onItemClick: (WeeItem, View) -> Unit
) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Kept per adapter instance. A nested folder adapter is built with this false, so clicks on
     * its cells reach onItemClick, which the parent wires back into its own handleItemClick with
     * the nested adapter attached.
     */
    private var isSelectionMode = false

    /**
     * Shared by every holder's bind. Hardware bitmaps are turned off, so decoded images stay in
     * ordinary memory; a hardware bitmap cannot be drawn onto a software Canvas such as the one
     * View.DragShadowBuilder draws a cell into.
     */
    val loader: ImageLoader = ImageLoader(mContext).newBuilder().allowHardware(false).build()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // The view type already carries the direction (plain or _V constant), so each branch only
        // tests its own direction's values; anything unmatched, including the folder-unit types,
        // falls to the folder-unit layout.
        val layout: Int = when (scrollDirection) {
            0 -> when(viewType) {
                TYPE_NOTE -> R.layout.cell_note_horizontal
                TYPE_FOLDER_CONTENTS -> R.layout.cell_folder_contents_vertical_2
                TYPE_NOTE_THEMED -> R.layout.cell_note_t_horizontal
                TYPE_NOTE_USER_IMAGE -> R.layout.cell_note_ui_horizontal
                else -> R.layout.cell_folder_unit_horizontal
            }
            else -> when(viewType) {
                TYPE_NOTE_V -> R.layout.cell_note_vertical
                TYPE_FOLDER_CONTENTS_V -> R.layout.cell_folder_contents_horizontal
                TYPE_NOTE_THEMED_V -> R.layout.cell_note_t_vertical
                TYPE_NOTE_USER_IMAGE_V -> R.layout.cell_note_ui_vertical
                else -> R.layout.cell_folder_unit_vertical
            }
        }
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(layout, viewGroup, false)

        // Both directions share one holder class per kind because each class looks up the same
        // view ids in either layout. This mapping must match the casts in onBindViewHolder and the
        // values returned by getItemViewType.
        return when (viewType) {
            TYPE_NOTE -> ViewHolderNote(view)
            TYPE_FOLDER_CONTENTS -> ViewHolderFolderContents(view)
            TYPE_NOTE_V -> ViewHolderNote(view)
            TYPE_FOLDER_CONTENTS_V -> ViewHolderFolderContents(view)
            TYPE_NOTE_THEMED -> ViewHolderNoteThemed(view)
            TYPE_NOTE_THEMED_V -> ViewHolderNoteThemed(view)
            TYPE_NOTE_USER_IMAGE -> ViewHolderNoteUserImage(view)
            TYPE_NOTE_USER_IMAGE_V -> ViewHolderNoteUserImage(view)
            else -> ViewHolderFolderUnit(view)
        }
    }

    override fun getItemCount() = dataSet.size

    /**
     * Casts the holder to the class that onCreateViewHolder made for the same type; a mismatch
     * throws ClassCastException, so the three type switches must change together.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        when (viewHolder.itemViewType) {
            TYPE_NOTE -> (viewHolder as ViewHolderNote).bind(dataSet[position])
            TYPE_FOLDER_CONTENTS -> (viewHolder as ViewHolderFolderContents).bind(dataSet[position])
            TYPE_NOTE_V -> (viewHolder as ViewHolderNote).bind(dataSet[position])
            TYPE_FOLDER_CONTENTS_V -> (viewHolder as ViewHolderFolderContents).bind(dataSet[position])
            TYPE_NOTE_THEMED -> (viewHolder as ViewHolderNoteThemed).bind(dataSet[position])
            TYPE_NOTE_THEMED_V -> (viewHolder as ViewHolderNoteThemed).bind(dataSet[position])
            TYPE_NOTE_USER_IMAGE -> (viewHolder as ViewHolderNoteUserImage).bind(dataSet[position])
            TYPE_NOTE_USER_IMAGE_V -> (viewHolder as ViewHolderNoteUserImage).bind(dataSet[position])
            else -> (viewHolder as ViewHolderFolderUnit).bind(dataSet[position])
        }

    }

    //Horizontal types: 0 note, 1 expanded folder, 2 folder unit, 6 themed note, 8 user image note
    //Vertical types: 3 note, 4 expanded folder, 5 folder unit, 7 themed note, 9 user image note
    override fun getItemViewType(position: Int): Int {
        // Folders become expanded cells only when showContents is on and password is null, so a
        // locked folder always shows as a unit. Notes pick the user-image cell first, then the
        // plain colour cell when bgTheme is 0, else the themed cell. Example: vertical, a note
        // with no bgImageData and bgTheme 3 gives TYPE_NOTE_THEMED_V. A null item fails both the
        // folder test and the colour test and is typed as a themed note.
        val item = dataSet[position]
        return if (scrollDirection == 0) {
            if (item?.isFolder == true) {
                if (showContents && item.password == null) TYPE_FOLDER_CONTENTS else TYPE_FOLDER_UNIT
            } else {
                if (item?.bgImageData != null) TYPE_NOTE_USER_IMAGE else {
                    val colorBG = item?.bgTheme == 0
                    if (colorBG) TYPE_NOTE else TYPE_NOTE_THEMED
                }
            }
        } else {
            if (item?.isFolder == true) {
                if (showContents && item.password == null) TYPE_FOLDER_CONTENTS_V else TYPE_FOLDER_UNIT_V
            } else {
                if (item?.bgImageData != null) TYPE_NOTE_USER_IMAGE_V else {
                    val colorBG = item?.bgTheme == 0
                    if (colorBG) TYPE_NOTE_V else TYPE_NOTE_THEMED_V
                }
            }
        }
    }

    /**
     * Only acts in selection mode. Replaces the selection with every row of this adapter and
     * reports dataSet.size, the row count, to the activity; notifyDataSetChanged rebinds all rows
     * so every check mark updates.
     */
    fun selectAll() {
        if (!isSelectionMode) return
        selectedItems.clear()
        selectedItems.addAll(dataSet)
        notifyDataSetChanged()
        (mContext as? ActivityMain)?.setSelectionCount(dataSet.size)
    }

    /**
     * Only acts in selection mode. Rebinding every row also rebinds expanded folder cells, whose
     * bind re-notifies their nested lists, so checks drawn by nested adapters clear too.
     */
    fun deselectAll() {
        if (!isSelectionMode) return
        selectedItems.clear()
        notifyDataSetChanged()
        (mContext as? ActivityMain)?.setSelectionCount(0)
    }

    /**
     * Entering seeds the selection from initItem, otherwise from the item in the drag holder, and
     * reports the starting count; leaving refreshes only the rows that showed a check and then
     * clears the set.
     */
    fun setSelectionMode(value: Boolean, initItem: WeeItem? = null) {
        isSelectionMode = value
        if (value) {
            val dragItem = getDragItem()
            val count = when {
                initItem != null -> {
                    selectedItems.add(initItem)
                    // Refreshes the row of initItem's container, the expanded folder cell whose
                    // nested list draws the item, rather than a row for initItem itself.
                    notifyItemChanged(dataSet.indexOf(initItem.container))
                    1
                }
                // Reached when handleLongPress finds dragging off, because it parks the pressed
                // item in the drag holder before asking the activity for selection mode. A folder
                // counts as its contents, e.g. a folder of 4 notes reports 4.
                dragItem != null -> {
                    selectedItems.add(dragItem)
                    if (dragItem.isFolder) dragItem.contents.size else 1
                }
                else -> 0
            }
            (mContext as? ActivityMain)?.setSelectionCount(count)
        } else {
            // Positions are gathered before clearing because afterwards nothing records which rows
            // showed checks. Items in this list refresh their own row; items from a nested list
            // refresh their container's row. Deleted Realm objects are no longer valid and reading
            // their container would throw, so they are skipped.
            val changedPositions = mutableListOf<Int>()
            selectedItems.forEach {
                if (dataSet.contains(it)) changedPositions.add(dataSet.indexOf(it))
                else if (it.isValid) {
                    changedPositions.add(dataSet.indexOf(it.container)) }
            }
            selectedItems.clear()
            changedPositions.forEach { notifyItemChanged(it) }
        }
    }

    fun isSelectionMode() = isSelectionMode

    /**
     * In selection mode this toggles the clicked item in the shared set, then refreshes the
     * clicked row and reports the note count; outside selection mode it forwards to onItemClick. A
     * selected folder stands for all its contents: selecting it through its name drops its
     * individually selected notes, and selecting its last unselected note swaps the notes for the
     * folder. Clicks from a nested folder list arrive here on the parent with subAdapter set.
     */
    fun handleItemClick(item: WeeItem, view: View, subAdapter: AdapterCommon? = null) {
        if (isSelectionMode) {
            when {
                //Case: Folder name of an expanded folder in selection mode
                view.id == R.id.tvFolderName -> {
                    // Folder-name case; an empty folder is ignored. Example: notes A and B of
                    // folder F are selected; clicking F's name removes A and B and adds F, and a
                    // second click removes F, leaving nothing of F selected.
                    val contents = item.contents
                    if (contents.isEmpty()) return
                    if (selectedItems.contains(item)) selectedItems.remove(item)
                    else {
                        selectedItems.removeAll(contents)
                        selectedItems.add(item)
                    }
                }
                //Case: Item outside Folder in selection mode
                subAdapter == null -> {
                    if (selectedItems.contains(item)) selectedItems.remove(item)
                    else selectedItems.add(item)
                }
                //Case: Note inside FolderContents in selection mode
                else -> {
                    // Nested note case. Example: folder F holds A, B and C, and F is selected;
                    // clicking B swaps F for A, B and C and then drops B, leaving A and C.
                    // Clicking B again adds it, finds all three selected and swaps them back to F.
                    // A note without a container is ignored.
                    val container = item.container ?: return
                    val contents = container.contents
                    when {
                        selectedItems.contains(container) -> {
                            selectedItems.remove(container)
                            selectedItems.addAll(contents)
                            selectedItems.remove(item)
                        }
                        selectedItems.contains(item) -> selectedItems.remove(item)
                        else -> {
                            selectedItems.add(item)
                            if (selectedItems.containsAll(contents)) {
                                selectedItems.removeAll(contents)
                                selectedItems.add(container)
                            }
                        }
                    }
                }
            }
            // A nested click refreshes the cell in the nested list; any other click refreshes this
            // list's row, which for a folder name is the expanded folder cell whose bind
            // re-notifies its nested list.
            if (subAdapter != null) subAdapter.notifyItemChanged(subAdapter.dataSet.indexOf(item))
            else notifyItemChanged(dataSet.indexOf(item))
            // Each selected folder counts as the number of notes it holds.
            (mContext as? ActivityMain)?.setSelectionCount(selectedItems.noteCount())
        }
        else onItemClick.invoke(item, view)
    }

    /**
     * A note inside a selected folder shows a check too, since the folder stands for its contents.
     */
    private fun setCheckVisibility(check: View, item: WeeItem?) {
        check.visibility = if (selectedItems.contains(item) || selectedItems.contains(item?.container)) View.VISIBLE else View.GONE
    }

    /**
     * Hides only the row holding the dragged item so it looks lifted out of the grid; every other
     * row, and every row when nothing is dragged, is made opaque. Runs on each bind because a
     * recycled view keeps its old alpha.
     */
    private fun setDragAlpha(adapterPosition: Int, itemView: View) {
        if (getDragItem() != null) {
            if(dataSet[adapterPosition] == getDragItem()) itemView.alpha = 0f
            else itemView.alpha = 1f
        } else itemView.alpha = 1f
    }

    /**
     * First element of the shared drag holder, or null when the holder is empty.
     */
    fun getDragItem() = dragItemSingleton.firstOrNull()

    /**
     * Empties the holder and refreshes the previous drag item's row so setDragAlpha shows it
     * again; when the item sits in a nested list, the container's row in this list is refreshed
     * instead. Does nothing when the holder is already empty.
     */
    fun clearDragItem() {
        if (dragItemSingleton.isEmpty()) return
        val prevItem = getDragItem()
        dragItemSingleton.clear()
        if (dataSet.contains(prevItem)) {
            notifyItemChanged(dataSet.indexOf(prevItem))
        } else {
            notifyItemChanged(dataSet.indexOf(prevItem?.container))
        }
    }

    /**
     * Decides what a drop on the folder at dropTo does and always returns true, reporting the drop
     * as consumed. Dropping an item already inside that folder only clears the drag; dropping a
     * folder on itself becomes a reorder to its own position; anything else moves the dragged item
     * into the folder.
     */
    private fun handleDropToFolder(dropTo: Int, firstItem: WeeItem?) = when {
        getDragItem()?.container == dataSet[dropTo] -> {
            clearDragItem()
            true
        }
        dataSet[dropTo] == getDragItem() -> {
            (mContext as? ActivityMain)?.handleReorder(getDragItem(), dropTo)
            true
        }
        else -> {
            val container = dataSet[dropTo]
            // The new order sits one minute (60,000 ms) above firstItem, the folder's top item
            // under descending millisOrder, so the moved item sorts first. Example: a top item at
            // 1,700,000 gives 1,760,000. An empty folder, or a top item with order 0, passes 0.
            var firstOrder = firstItem?.millisOrder ?: 0L
            if (firstOrder != 0L) firstOrder += 1000 * 60
            (mContext as? ActivityMain)?.handleDropToFolder(getDragItem(), container, firstOrder)
            // Refreshes the folder cell so it rebinds after the move.
            notifyItemChanged(dropTo)
            true
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, in selection mode or when contentType is
     * not 0. With dragging off, it enters selection mode through the activity, handing the item
     * over in the drag holder and clearing it right after, and also returns false. Otherwise it
     * starts a system drag and returns true.
     */
    private fun handleLongPress(dragView: View, itemView: View, dragItem: WeeItem): Boolean {
        when {
            //DO NOTHING IF IN SELECTION MODE
            isSelectionMode -> return false
            contentType != 0 -> return false
            // Expects dragEnabledSingleton to hold at least one value; first() throws
            // NoSuchElementException on an empty list.
            !dragEnabledSingleton.first() -> {
                val main = mContext as? ActivityMain
                dragItemSingleton.add(dragItem)
                main?.setSelectionMode(true)
                // Cleared right after the handover so the item is not treated as dragged; this
                // also refreshes its row back to full alpha.
                clearDragItem()
                return false
            }
            else -> {
                // The clip label "weenote" is what every drag listener in this adapter checks on
                // ACTION_DRAG_STARTED. The shadow is drawn from dragView, no local state is
                // passed, and flags 0 keep the drag inside this app.
                itemView.startDragAndDrop(ClipData(ClipDescription("weenote", arrayOf("weenote")), ClipData.Item("item0")),
                    View.DragShadowBuilder(dragView), null, 0)
                // Hides the source cell at once; its listener's ACTION_DRAG_ENDED restores it.
                itemView.alpha = 0f
                dragItemSingleton.add(dragItem)
            }
        }
        return true
    }

    /**
     * Holder for notes with a plain colour background. All child views are looked up under
     * noteView. The listeners read dataSet[adapterPosition] when an event fires, so they follow
     * the row's current position rather than the one at bind time.
     */
    inner class ViewHolderNote(view: View) : ViewHolder(view) {
        private val tvText: TextView = view.findViewById<View>(R.id.noteView).findViewById(R.id.tvText)
        private val ivDrawing: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivDrawing)
        private val colorBG: CardView = view.findViewById<View>(R.id.noteView).findViewById(R.id.cvNote)
        private val holder: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivHolder)
        private val check: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivCheckSelected)
        private val lock: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivLock)

        init {
            view.setOnClickListener {
                handleItemClick(dataSet[adapterPosition]!!, view)
            }
            // itemView is both the source of the drag shadow and the view hidden while dragging.
            view.setOnLongClickListener {
                handleLongPress(view, itemView, dataSet[adapterPosition])
            }
            // Note cells act as reorder targets: hovering dims the target to 0.3 unless it is the
            // dragged item, and a drop asks the activity to move the dragged item to this cell's
            // position.
            view.setOnDragListener {_, event ->
                //handle users drag and drop
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        if(dataSet[adapterPosition] != getDragItem()) {
                            itemView.alpha = 0.3f
                        }
                    }
                    DragEvent.ACTION_DROP -> {
                        (mContext as? ActivityMain)?.handleReorder(getDragItem(), adapterPosition)
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        if(dataSet[adapterPosition] != getDragItem()) {
                            itemView.alpha = 1f
                        }
                    }
                    DragEvent.ACTION_DRAG_ENDED -> {
                        //Drag finished, make the item opaque again
                        itemView.alpha = 1f
                    }
                    // Returning false opts this view out of the rest of the drag, so it gets no
                    // ENTERED, EXITED or DROP. Cells in a nested list therefore never take drops,
                    // which leaves drops over them to the listeners of the enclosing folder cell.
                    DragEvent.ACTION_DRAG_STARTED -> {
                        val clipDescription = event.clipDescription
                        if(clipDescription?.label != "weenote") return@setOnDragListener false
                        if (isSubAdapter) return@setOnDragListener false //ignore if item is inside folder AND folder is open
                    }
                }
                // Accepts every other event, including STARTED for top-level cells, which keeps
                // this view in the drag.
                true
            }
        }

        /**
         * Locked means a non-empty password: the text is blanked, styling is skipped, the drawing
         * request gets null data and the lock icon shows. Colour, holder, angle, alpha and check
         * are applied either way.
         */
        fun bind(item: WeeItem?) {
            setDragAlpha(adapterPosition, itemView)
            //Set text
            val textValue = if (item?.password?.isNotEmpty() == true) "" else item?.text
            tvText.text = textValue
            //Style text only if not locked
            if (item?.password?.isNotEmpty() != true) {
                val font = item?.getStyledTypeface(mContext)
                tvText.typeface = font

                // Runs after layout, when the height is known: the lines that fit are height /
                // lineHeight, e.g. 200 px / 48 px gives 4. A result of 0, as before the view is
                // measured, leaves maxLines unchanged.
                tvText.post {
                    val maxLines = tvText.height / tvText.lineHeight
                    if (maxLines > 0) tvText.maxLines = maxLines
                }

                // A null textColor gives Color.BLACK without parsing.
                val tvTextColor = item?.textColor?.parseToColorInt("#000000") ?: Color.BLACK
                tvText.setTextColor(tvTextColor)
                // Text always starts at the top; only the horizontal part comes from textAlign,
                // defaulting to LEFT. The size defaults to 16 in the TextView's scaled-pixel
                // units.
                tvText.gravity = Gravity.TOP.or(item?.textAlign?.getTextGravity() ?: (Gravity.LEFT))
                tvText.textSize = item?.textSize?.toFloat() ?: 16f
            }
            //Set image if drawing exists and not locked
            val imageData = if (item?.password?.isNotEmpty() == true) null else item?.drawData
            val imageRequestDraw = ImageRequest.Builder(ivDrawing.context).data(imageData).target(ivDrawing).build()
            loader.enqueue(imageRequestDraw)
            //Set note color or default ffd200
            val colorString = item?.bgColor ?: "#FFD200"
            // A null bgColor falls back to #FFD200. The card's first child gets the shade from
            // getTopperColor, and the card body gets the colour itself.
            val colorInt = colorString.parseToColorInt()
            with (colorBG) {
                this.children.first().setBackgroundColor(colorInt.getTopperColor())
                setCardBackgroundColor(colorInt)
            }
            //Set holder image
            val holderImageData = item?.holder?.getHolderResource()
            val imageRequestHolder = ImageRequest.Builder(holder.context).data(holderImageData).target(holder).build()
            loader.enqueue(imageRequestHolder)
            //Set angle or default 0
            val angle = item?.angle?.toFloat() ?: 0f
            // The whole cell is turned by angle degrees, and the check is turned back by the same
            // amount so it stays upright on screen.
            itemView.rotation = angle
            check.rotation = -angle
            // alpha is a percentage: 100, the default, is opaque, and 50 gives 0.5.
            colorBG.alpha = (item?.alpha ?: 100) / 100f
            //Show checkbox if selected and vice versa
            setCheckVisibility(check, item)
            //Show lock if password is not empty
            val isLocked = item?.password?.isNotEmpty() ?: false
            lock.visibility = if (isLocked) View.VISIBLE else View.GONE
            // The lock icon is tinted with getContrastColor of the note colour so it stands out
            // against the card.
            lock.imageTintList = ColorStateList.valueOf(colorInt.getContrastColor())
        }
    }

    /**
     * Holder for notes with a user background image. Its listeners match ViewHolderNote's. Its
     * bind differs in loading bgImageData into userImage, fading that image by alpha instead of a
     * card, and leaving the lock icon untinted.
     */
    inner class ViewHolderNoteUserImage(view: View) : ViewHolder(view) {
        private val tvText: TextView = view.findViewById<View>(R.id.noteView).findViewById(R.id.tvText)
        private val ivDrawing: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivDrawing)
        private val userImage: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivUserImage)
        private val holder: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivHolder)
        private val check: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivCheckSelected)
        private val lock: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivLock)

        init {
            view.setOnClickListener {
                handleItemClick(dataSet[adapterPosition]!!, view)
            }
            view.setOnLongClickListener {
                handleLongPress(view, itemView, dataSet[adapterPosition])
            }
            view.setOnDragListener {_, event ->
                //handle users drag and drop
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        if(dataSet[adapterPosition] != getDragItem()) {
                            itemView.alpha = 0.3f
                        }
                    }
                    DragEvent.ACTION_DROP -> {
                        (mContext as? ActivityMain)?.handleReorder(getDragItem(), adapterPosition)
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        if(dataSet[adapterPosition] != getDragItem()) {
                            itemView.alpha = 1f
                        }
                    }
                    DragEvent.ACTION_DRAG_ENDED -> {
                        //Drag finished, make the item opaque again
                        itemView.alpha = 1f
                    }
                    DragEvent.ACTION_DRAG_STARTED -> {
                        val clipDescription = event.clipDescription
                        if(clipDescription?.label != "weenote") return@setOnDragListener false
                        if (isSubAdapter) return@setOnDragListener false //ignore if item is inside folder AND folder is open
                    }
                }
                true
            }
        }

        fun bind(item: WeeItem?) {
            setDragAlpha(adapterPosition, itemView)
            //Set text
            val textValue = if (item?.password?.isNotEmpty() == true) "" else item?.text
            tvText.text = textValue
            //Style text only if not locked
            if (item?.password?.isNotEmpty() != true) {
                val font = item?.getStyledTypeface(mContext)
                tvText.typeface = font

                tvText.post {
                    val maxLines = tvText.height / tvText.lineHeight
                    if (maxLines > 0) tvText.maxLines = maxLines
                }

                val tvTextColor = item?.textColor?.parseToColorInt("#000000") ?: Color.BLACK
                tvText.setTextColor(tvTextColor)
                tvText.gravity = Gravity.TOP.or(item?.textAlign?.getTextGravity() ?: (Gravity.LEFT))
                tvText.textSize = item?.textSize?.toFloat() ?: 16f
            }
            //Set image if drawing exists and not locked
            val imageData = if (item?.password?.isNotEmpty() == true) null else item?.drawData
            val imageRequestDraw = ImageRequest.Builder(ivDrawing.context).data(imageData).target(ivDrawing).build()
            loader.enqueue(imageRequestDraw)
            //Set image if userimage exists
            val userImageData = item?.bgImageData
            // The background image is loaded whether or not the note is locked.
            val userImageRequest = ImageRequest.Builder(userImage.context).data(userImageData).target(userImage).build()
            loader.enqueue(userImageRequest)

            //Set holder image
            val holderImageData = item?.holder?.getHolderResource()
            val imageRequestHolder = ImageRequest.Builder(holder.context).data(holderImageData).target(holder).build()
            loader.enqueue(imageRequestHolder)
            //Set angle or default 0
            val angle = item?.angle?.toFloat() ?: 0f
            itemView.rotation = angle
            check.rotation = -angle
            // Percentage alpha, e.g. 40 gives 0.4.
            userImage.alpha = (item?.alpha ?: 100) / 100f
            //Show checkbox if selected and vice versa
            setCheckVisibility(check, item)
            //Show lock if password is not empty
            val isLocked = item?.password?.isNotEmpty() ?: false
            lock.visibility = if (isLocked) View.VISIBLE else View.GONE
        }
    }

    /**
     * Holder for notes drawn on a themed background resource; its listeners match
     * ViewHolderNote's.
     */
    inner class ViewHolderNoteThemed(view: View) : ViewHolder(view) {
        private val tvText: TextView = view.findViewById<View>(R.id.noteView).findViewById(R.id.tvText)
        private val ivDrawing: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivDrawing)
        private val themedBG: ConstraintLayout = view.findViewById<View>(R.id.noteView).findViewById(R.id.clThemeBG)
        private val holder: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivHolder)
        private val check: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivCheckSelected)
        private val lock: ImageView = view.findViewById<View>(R.id.noteView).findViewById(R.id.ivLock)

        init {
            view.setOnClickListener {
                handleItemClick(dataSet[adapterPosition]!!, view)
            }
            view.setOnLongClickListener {
                handleLongPress(view, itemView, dataSet[adapterPosition])
            }
            view.setOnDragListener {_, event ->
                //handle users drag and drop
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        if(dataSet[adapterPosition] != getDragItem()) {
                            itemView.alpha = 0.3f
                        }
                    }
                    DragEvent.ACTION_DROP -> {
                        (mContext as? ActivityMain)?.handleReorder(getDragItem(), adapterPosition)
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        if(dataSet[adapterPosition] != getDragItem()) {
                            itemView.alpha = 1f
                        }
                    }
                    DragEvent.ACTION_DRAG_ENDED -> {
                        //Drag finished, make the item opaque again
                        itemView.alpha = 1f
                    }
                    DragEvent.ACTION_DRAG_STARTED -> {
                        val clipDescription = event.clipDescription
                        //Ignore drags that were not started from a note cell
                        if(clipDescription?.label != "weenote") return@setOnDragListener false
                        if (isSubAdapter) return@setOnDragListener false //Do not respond to items inside folder AND folder is open
                    }
                }
                true
            }
        }

        fun bind(item: WeeItem?) {
            setDragAlpha(adapterPosition, itemView)
            //Set theme background
            val bgTheme = item?.bgTheme ?: 0
            // getBGResource maps bgTheme to a drawable; the background is set here, before the
            // alpha below is applied to it.
            themedBG.setBackgroundResource(bgTheme.getBGResource())

            //Set text
            val textValue = if (item?.password?.isNotEmpty() == true) "" else item?.text
            tvText.text = textValue
            //Style text only if not locked
            if (item?.password?.isNotEmpty() != true) {
                val font = item?.getStyledTypeface(mContext)
                tvText.typeface = font

                tvText.post {
                    val maxLines = tvText.height / tvText.lineHeight
                    if (maxLines > 0) tvText.maxLines = maxLines
                }

                val tvTextColor = item?.textColor?.parseToColorInt("#000000") ?: Color.BLACK
                tvText.setTextColor(tvTextColor)
                tvText.gravity = Gravity.TOP.or(item?.textAlign?.getTextGravity() ?: (Gravity.LEFT))
                tvText.textSize = item?.textSize?.toFloat() ?: 16f
            }
            //Set image if drawing exists and not locked
            val imageData = if (item?.password?.isNotEmpty() == true) null else item?.drawData
            val imageRequestDraw = ImageRequest.Builder(ivDrawing.context).data(imageData).target(ivDrawing).build()
            loader.enqueue(imageRequestDraw)

            //Set holder image
            val holderImageData = item?.holder?.getHolderResource()
            val imageRequestHolder = ImageRequest.Builder(holder.context).data(holderImageData).target(holder).build()
            loader.enqueue(imageRequestHolder)
            //Set angle or default 0
            val angle = item?.angle?.toFloat() ?: 0f
            itemView.rotation = angle
            check.rotation = -angle
            // Drawable alpha runs from 0 to 255, so the percentage is scaled: 50 gives 50 * 255 /
            // 100 = 127 with integer division. Nothing is set when the layout has no background.
            themedBG.background?.alpha = ((item?.alpha ?: 100) * 255) / 100
            //Show checkbox if selected and vice versa
            setCheckVisibility(check, item)
            //Show lock if password is not empty
            val isLocked = item?.password?.isNotEmpty() ?: false
            lock.visibility = if (isLocked) View.VISIBLE else View.GONE
        }
    }

    /**
     * Holder for a folder shown as a closed unit. The whole cell reorders on drop, while the inner
     * dropView takes drops that move the dragged item into this folder.
     */
    inner class ViewHolderFolderUnit(view: View) : ViewHolder(view) {
        private val folderView: FolderView = view.findViewById(R.id.include)

        init {
            view.setOnClickListener {
                handleItemClick(dataSet[adapterPosition]!!, view)
            }
            view.setOnLongClickListener {
                // The whole cell is both the source of the shadow and the view hidden during the
                // drag.
                handleLongPress(view, view, dataSet[adapterPosition])
            }
            view.setOnDragListener { _, event ->
                // Handles each of the expected events
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        if(dataSet[adapterPosition] != getDragItem()) view.alpha = 0.3f
                    }
                    DragEvent.ACTION_DROP -> {
                        (mContext as? ActivityMain)?.handleReorder(getDragItem(), adapterPosition)
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        if(dataSet[adapterPosition] != getDragItem()) view.alpha = 1f
                    }
                    DragEvent.ACTION_DRAG_ENDED -> {
                        //Drag finished, make the item opaque again
                        view.alpha = 1f
                    }
                    DragEvent.ACTION_DRAG_STARTED -> {
                        val clipDescription = event.clipDescription
                        if(clipDescription?.label != "weenote") return@setOnDragListener false //Ignore drags that were not started from a note cell
                        if (isSubAdapter) return@setOnDragListener false //ignore if item is inside an expanded folder
                    }
                }
                true
            }
            // Hover feedback goes through FolderView; a drop here moves the dragged item into this
            // folder through handleDropToFolder and returns its result.
            folderView.findViewById<View>(R.id.dropView).setOnDragListener { _, event ->
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> folderView.handleDropEnter()
                    DragEvent.ACTION_DRAG_EXITED -> folderView.handleDropExit()
                    DragEvent.ACTION_DRAG_ENDED -> folderView.handleDropEnded()
                    DragEvent.ACTION_DRAG_STARTED -> {
                        //Ignore drags that were not started from a note cell
                        if(event.clipDescription?.label != "weenote") return@setOnDragListener false
                        //Ignore if item is already inside an expanded folder
                        if (isSubAdapter) return@setOnDragListener false
                        //Ignore if item dropped on itself
                        if (dataSet[adapterPosition] == getDragItem()) return@setOnDragListener false
                        //Ignore if folder is password protected
                        if (dataSet[adapterPosition]?.password != null) return@setOnDragListener false
                    }
                    DragEvent.ACTION_DROP -> {
                        return@setOnDragListener handleDropToFolder(adapterPosition, firstItem)
                    }
                }
                return@setOnDragListener true
            }
        }

        /**
         * Top item of this folder's contents in descending millisOrder, used to place a dropped
         * item above it; null for an empty folder.
         */
        private val firstItem: WeeItem?
            get() = dataSet[adapterPosition]?.let {
                getSortedContents(it).firstOrNull()
            }

        /**
         * The check shows when this folder or its container is selected. The lock flag is just
         * password != null, so an empty password counts as locked here, whereas notes need a
         * non-empty one.
         */
        fun bind(item: WeeItem?) {
            setDragAlpha(adapterPosition, itemView)
            val color = item?.bgColor?.parseToColorInt()
            val desc = item?.text
            val itemCount = item?.contents?.size
            folderView.setup(color, desc, itemCount, item?.password != null,
                selectedItems.contains(item) || selectedItems.contains(item?.container))
        }
    }

    /**
     * Holder for an expanded folder: a header with name and count, a nested AdapterCommon listing
     * the contents, a whole-cell drop target that moves items in, and a separate area that
     * reorders the folder.
     */
    inner class ViewHolderFolderContents(view: View): ViewHolder(view) {
        val rvFolderContents: RecyclerView = view.findViewById(R.id.rvFolderContents)
        private val tvFolderName: TextView = view.findViewById(R.id.tvFolderName)
        val tvCount: TextView = view.findViewById(R.id.tvCount)
        private val dropToFolderIndicator: View = view.findViewById(R.id.dropToFolderIndicator)
        private val dropReorderArea: View = view.findViewById(R.id.dropReorderArea)

        init {
            //Ignore clicks on empty folder in selection mode
            (tvFolderName.parent as ConstraintLayout).setOnClickListener {
                val item = dataSet[adapterPosition]!!
                if (isSelectionMode && item.contents.isEmpty()) return@setOnClickListener
                // Passing tvFolderName makes handleItemClick take its folder-name case by view id.
                handleItemClick(item, tvFolderName)
            }
            // Entering shows dropToFolderIndicator unless this folder is the dragged item; a drop
            // moves the dragged item into this folder.
            view.setOnDragListener { _, event ->
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        if (dataSet[adapterPosition] != getDragItem()) dropToFolderIndicator.visibility = View.VISIBLE
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        if (dataSet[adapterPosition] != getDragItem()) dropToFolderIndicator.visibility = View.GONE
                    }
                    // ENDED reaches every cell that took part, possibly after the drop has changed
                    // the list and left this holder without a position, so the lookup is wrapped
                    // and any failure is ignored.
                    DragEvent.ACTION_DRAG_ENDED -> {
                        try {
                            if (dataSet[adapterPosition] != getDragItem()) dropToFolderIndicator.visibility = View.GONE
                        } catch (e: Exception) {}
                    }
                    DragEvent.ACTION_DRAG_STARTED -> {
                        //Ignore drags that were not started from a note cell
                        if(event.clipDescription?.label != "weenote") return@setOnDragListener false
                    }
                    DragEvent.ACTION_DROP -> {
                        return@setOnDragListener handleDropToFolder(adapterPosition, firstItem)
                    }
                }
                return@setOnDragListener true
            }
            // Over this area the folder acts like any other cell: the whole cell dims while
            // hovered, and a drop reorders the dragged item to this row's position.
            dropReorderArea.setOnDragListener { _, event ->
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        if (dataSet[adapterPosition] != getDragItem()) itemView.alpha = 0.3f
                    }
                    DragEvent.ACTION_DRAG_ENDED -> {
                        try {
                            if (dataSet[adapterPosition] != getDragItem()) {
                                itemView.alpha = 1f
                            }
                        } catch (e: Exception) {}
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        if (dataSet[adapterPosition] != getDragItem()) itemView.alpha = 1f
                    }
                    DragEvent.ACTION_DRAG_STARTED -> {
                        //Ignore drags that were not started from a note cell
                        if(event.clipDescription?.label != "weenote") return@setOnDragListener false
                    }
                    DragEvent.ACTION_DROP -> {
                        (mContext as? ActivityMain)?.handleReorder(getDragItem(), adapterPosition)
                    }
                }
                return@setOnDragListener true
            }
            (tvFolderName.parent as ConstraintLayout).setOnLongClickListener {
                // The shadow is drawn from the pressed header, while the whole cell is hidden
                // during the drag.
                handleLongPress(it, view, dataSet[adapterPosition])
            }
        }

        /**
         * The nested adapter's list is already sorted by descending millisOrder, so its first
         * element is the folder's top item; null before the nested adapter exists or when the
         * folder is empty.
         */
        private val firstItem: WeeItem?
            get() = (rvFolderContents.adapter as? AdapterCommon)?.dataSet?.firstOrNull()

        /**
         * Maps the activity's grid size 0 to 3 onto a ratio string for the current direction;
         * other values, and contexts that are not ActivityMain, use the medium ratio.
         */
        private val ratioDimenString: String
            get() {
                val contentSize = (mContext as? ActivityMain)?.gridSize ?: 1
                val ratioValue = if (scrollDirection == 0) {
                    when (contentSize) {
                        0 -> R.string.span_count_ratio_small_h
                        1 -> R.string.span_count_ratio_medium_h
                        2 -> R.string.span_count_ratio_large_h
                        3 -> R.string.span_count_ratio_xlarge_h
                        else -> R.string.span_count_ratio_medium_h
                    }
                } else {
                    when (contentSize) {
                        0 -> R.string.span_count_ratio_small_v
                        1 -> R.string.span_count_ratio_medium_v
                        2 -> R.string.span_count_ratio_large_v
                        3 -> R.string.span_count_ratio_xlarge_v
                        else -> R.string.span_count_ratio_medium_v
                    }
                }
                return mContext.getString(ratioValue)
            }

        /**
         * A null item leaves the cell as it is. The nested list scrolls across the parent's
         * direction and keeps its scroll position across rebinds.
         */
        fun bind(item: WeeItem?) {
            item ?: return
            setDragAlpha(adapterPosition, itemView)
            dropToFolderIndicator.visibility = View.GONE
            // The nested list runs across the parent: 1 gives 0, and 0 or any other value gives 1.
            val subScrollDirection = if (scrollDirection == 1) 0 else 1
            val layoutParams = rvFolderContents.layoutParams as ConstraintLayout.LayoutParams
            // The ratio is written into the nested list's existing layout params.
            layoutParams.dimensionRatio = ratioDimenString
            val subAdapter = rvFolderContents.adapter as? AdapterCommon
            // First bind only. The nested adapter gets the shared selection set, drag holder and
            // drag flag, shows no inline folders, and is marked isSubAdapter so its cells refuse
            // drags. Its clicks come back to this adapter's handleItemClick with itself attached.
            if (subAdapter == null) rvFolderContents.adapter = AdapterCommon(
                dataSet = getSortedContents(item), scrollDirection = subScrollDirection,
                showContents = false, mContext = mContext, contentType = contentType,
                selectedItems = selectedItems, dragItemSingleton = dragItemSingleton,
                dragEnabledSingleton = dragEnabledSingleton, isSubAdapter = true,
                //Binds note click event from folder contents
                onItemClick = { clickedItem, clickedView ->
                    handleItemClick(clickedItem, clickedView, rvFolderContents.adapter as? AdapterCommon)
                }
            )
            else {
                // Later binds reuse the nested adapter; the first fully visible position is saved
                // before the data is swapped and restored afterwards.
                val manager = rvFolderContents.layoutManager as GridLayoutManager
                val pos = manager.findFirstCompletelyVisibleItemPosition()
                subAdapter.dataSet = getSortedContents(item)
                subAdapter.notifyDataSetChanged()
                //Scrolls back to the first visible position after refreshing the dataset
                if (pos > 0) rvFolderContents.postDelayed(500) {
                    val count = rvFolderContents.adapter?.itemCount ?: 0
                    if (pos <= count) rvFolderContents.scrollToPosition(pos)
                    if (count <= 0) tvCount.text = "0"
                }
            }
            tvFolderName.text = item.text
            // The count is the nested adapter's row count, the number of items in the folder.
            tvCount.text = (rvFolderContents.adapter as AdapterCommon).itemCount.toString()
        }
    }

    /**
     * Queries the folder's contents as RealmResults sorted by millisOrder, highest first; the
     * nested lists and both firstItem lookups rely on this order.
     */
    private fun getSortedContents (item: WeeItem): RealmResults<WeeItem> = item.contents.where().findAll().sort("millisOrder", Sort.DESCENDING)

}

// The 6.0 names of the grid's calls on ActivityMain and FolderView, pointed at the current ones.
internal fun ActivityMain.setSelectionCount(count: Int) = setSelectedCount(count)

/**
 * Takes the item first, as the drag listeners pass it, and hands it on after the position.
 */
internal fun ActivityMain.handleReorder(item: WeeItem?, position: Int) = moveItemToPosition(position, item)

/**
 * A null item, as when a drop arrives with nothing in the drag holder, does nothing; otherwise the
 * single item is moved into container at the given order through the realm manager.
 */
internal fun ActivityMain.handleDropToFolder(item: WeeItem?, container: WeeItem?, order: Long) {
    item ?: return
    getRealmManager().moveItems(listOf(item), container, order)
}

/**
 * Reads the grid size preference stored under "key_grid_size", 0 when unset.
 */
internal val ActivityMain.gridSize: Int
    get() = prefs().getInt("key_grid_size", 0)

/**
 * Passes the folder's colour, name, item count, lock flag and check flag straight to bindFolder.
 */
internal fun FolderView.setup(color: Int?, name: String?, count: Int?, isLocked: Boolean, showCheck: Boolean) =
    bindFolder(color, name, count, isLocked, showCheck)

/** A drag over the folder shows it in its topper shade without saving it; leaving or ending restores it. */
internal fun FolderView.handleDropEnter() = applyColor(false, color.getTopperColor())

/**
 * Exit and end both repaint with the folder's own colour, again without saving it.
 */
internal fun FolderView.handleDropExit() = applyColor(false, color)

internal fun FolderView.handleDropEnded() = applyColor(false, color)
