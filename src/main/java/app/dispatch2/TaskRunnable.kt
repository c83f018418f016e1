/*
 * Performs one deferred step, chosen by an integer kind. The steps are: wiring the note editor's
 * pickers, toolbars and popups; hiding two views; binding a folder preview; opening a tapped item;
 * fading in a label; or publishing a sync state. An instance holds only the kind and two untyped
 * references, and run casts them to whatever its branch expects. The editor setup reads and writes
 * many activity fields in a fixed order, because later steps read back what earlier steps stored.
 */
package app.dispatch2

import app.listeners.EditActionHandler
import app.listeners.EditClickListener
import app.listeners.EditRunnable
import app.listeners.ResultCallback
import app.ui.callbacks.DispatchingCallback
import app.widget.helpers.GridCenterRunnable
import com.obbelix.widget.stickynotes.utils.hasPass
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.ActivityEdit
import com.obbelix.widget.stickynotes.ActivityEditFolder
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.views.FolderView
import adapters.holders.IconPickerAdapter
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.R

// Runs one of several posted actions, chosen by [kind], on [target] with [payload].
class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {
    override fun run() {
        // Every branch casts target and payload with `as`, so a reference of the wrong type throws
        // ClassCastException. Nullable casts such as `as TextView?` accept null and then skip the
        // calls. A kind with no matching branch does nothing.
        when (kind) {
            9 -> {
                // The lookups below are stored on the activity first, because the rest of this
                // branch and the posted runnables read these fields back. Moving them later would
                // leave those reads null.
                val activity = target as ActivityEdit
                activity.backgroundPicker = activity.findViewById(R.id.editBackgroundPicker)
                activity.colorPalette = activity.findViewById(R.id.editColorPalette)
                activity.holderPicker = activity.findViewById(R.id.editHolderPicker)
                activity.noteEditTools = activity.findViewById(R.id.editNoteTools)
                activity.wrenchTools = activity.findViewById(R.id.editWrenchTools)
                activity.menuOverlay = activity.findViewById(R.id.editMenuOverlay)
                activity.backgroundButton = activity.findViewById(R.id.editToolbarIconW)
                activity.holderButton = activity.findViewById(R.id.editToolbarIconX)
                activity.textToolsButton = activity.findViewById(R.id.editToolbarIconY)
                activity.wrenchButton = activity.findViewById(R.id.editToolbarIconZ)
                activity.shareButton = activity.findViewById(R.id.editToolbarIconA)
                val tools = activity.noteEditTools
                if (tools != null) {
                    // Offsets are scaled by screen density and keyed by view. For example, at
                    // density 3 the tools panel gets -180f. An entry is added only when its view
                    // was found.
                    activity.translationByView[tools] = -60f * activity.density
                }
                val background = activity.backgroundPicker
                if (background != null) {
                    activity.translationByView[background] = -160f * activity.density
                }
                val holder = activity.holderPicker
                if (holder != null) {
                    activity.translationByView[holder] = -110f * activity.density
                }
                val wrench = activity.wrenchTools
                if (wrench != null) {
                    activity.translationByView[wrench] = 60f * activity.density
                }
                // post queues the runnable on the palette's message queue, so it runs after this
                // method returns, not right here.
                activity.colorPalette?.post(EditRunnable(activity, 1))
                val styles = activity.selectedStyles
                if (background != null) {
                    val item = activity.weeItem
                    val bgColor = item?.bgColor
                    // Both branches go through parseToColorInt with the same literal as its
                    // argument. When the item or its bgColor is null, the literal itself is
                    // parsed.
                    val preferredColor = if (bgColor != null) {
                        bgColor.parseToColorInt("#FFD200")
                    } else {
                        "#FFD200".parseToColorInt("#FFD200")
                    }
                    // With no item or no bgTheme, theme id 0 is the one searched for below.
                    val selectedTheme = item?.bgTheme ?: 0
                    val palette = activity.colorPalette
                    val callback = EditActionHandler(activity, 2)
                    background.selectedColor = preferredColor
                    val backgroundGrid = background.findViewById<RecyclerView>(R.id.backgroundPickerGrid)
                    val backgroundItems = background.styleItems
                    // The adapter is assigned to the picker first and then read back as
                    // backgroundAdapter, so the grid shows the very instance the picker holds.
                    background.adapter = IconPickerAdapter(
                        backgroundItems,
                        0,
                        ResultCallback(background, callback, palette, activity.imagePickerLauncher, 3)
                    )
                    background.setSelectedStyles(styles)
                    // indexOfFirst gives -1 when no style id equals the theme, and that -1 is
                    // passed to the adapter and the centering runnable unchanged.
                    val selectedPosition = backgroundItems.indexOfFirst { it.id == selectedTheme }
                    val backgroundAdapter = background.adapter
                    backgroundAdapter?.selectedPosition = selectedPosition
                    backgroundGrid.adapter = backgroundAdapter
                    // Centering is posted, not run inline, so it happens on a later pass after the
                    // grid has its adapter.
                    backgroundGrid.post(
                        GridCenterRunnable(backgroundGrid, R.dimen.picker_background_cell_width, selectedPosition)
                    )
                }
                // This must run before the holder block, which reads holderStyle.id back as the
                // selection. A missing item or holder value gives 0.
                activity.holderStyle.id = activity.weeItem?.holder ?: 0
                val holderIcon = activity.findViewById<ImageView>(R.id.editHolderIcon)
                if (holder != null) {
                    val selectedHolder = activity.holderStyle.id
                    val callback = DispatchingCallback(1, activity, holderIcon)
                    val holderItems = holder.items
                    holder.adapter = IconPickerAdapter(
                        holderItems,
                        1,
                        callback
                    )
                    holder.populateItems(styles)
                    val selectedPosition = holderItems.indexOfFirst { it.id == selectedHolder }
                    // Selection goes by id while centering uses the list index, so both stay
                    // consistent only if ids in holderItems are unique.
                    holder.adapter?.selectById(selectedHolder)
                    val holderGrid = holder.findViewById<RecyclerView>(R.id.holderPickerGrid)
                    holderGrid.adapter = holder.adapter
                    holderGrid.post(
                        GridCenterRunnable(holderGrid, R.dimen.picker_holder_cell_width, selectedPosition)
                    )
                }
                // A single listener instance is shared by all four style-pack views.
                val toolsListener = EditClickListener(activity, 12)
                val toolsContainer = activity.noteLayout?.findViewById<View>(R.id.editStylesContainer)
                toolsContainer?.findViewById<View>(R.id.editStylesAction)?.setOnClickListener(
                    EditClickListener(activity, 13)
                )
                activity.stylesToolbar = toolsContainer?.findViewById(R.id.editStylesToolbar)
                // The styles toolbar is hidden while the keyboard is up and shown otherwise,
                // reflecting the state at the moment this runs.
                activity.stylesToolbar?.visibility = if (activity.keyboardShown) View.GONE else View.VISIBLE
                // stylesOrder and dots are parallel lists: a view's position in dots picks its
                // key. For example, stylePack5 sits at index 3, giving key 5.
                val stylesOrder = listOf(1, 2, 3, 5)
                val dots = listOf(
                    toolsContainer?.findViewById<View>(R.id.stylePack1),
                    toolsContainer?.findViewById<View>(R.id.stylePack2),
                    toolsContainer?.findViewById<View>(R.id.stylePack3),
                    toolsContainer?.findViewById<View>(R.id.stylePack5)
                )
                dots.forEach { dot ->
                    dot?.setOnClickListener(toolsListener)
                    val styleKey = stylesOrder[dots.indexOf(dot)]
                    // Child views are found by tags built from the key, so key 5 looks up "50",
                    // "500" and "5000". Packs present in styles show full alpha, the enabled text
                    // and the enabled icon; the others show half alpha and the disabled variants.
                    dot?.findViewWithTag<ImageView>((styleKey * 10).toString())?.alpha =
                        if (styleKey in styles) 1f else 0.5f
                    dot?.findViewWithTag<TextView>((styleKey * 100).toString())?.text =
                        activity.getString(if (styleKey in styles) R.string.style_pack_enabled else R.string.style_pack_disabled)
                    dot?.findViewWithTag<ImageView>((styleKey * 1000).toString())?.setImageResource(
                        if (styleKey in styles) R.drawable.ic_style_pack_enabled else R.drawable.ic_style_pack_disabled
                    )
                }
                val menuButton = activity.findViewById<ImageView>(R.id.editToolbarIconY)
                // The menu button passed here is the same view stored as textToolsButton above,
                // looked up again by its id.
                activity.noteEditTools?.bindItem(
                    activity.weeItem,
                    activity.noteEditText,
                    activity.drawView,
                    menuButton
                )
                activity.wrenchTools?.bindNote(
                    activity.weeItem,
                    activity.noteCard,
                    activity.noteEditText,
                    activity
                )
                // Each EditClickListener is told which action to run by its second argument.
                // Numbers 1 to 13 are spread over the buttons, popups and style packs in this
                // branch.
                activity.findViewById<ImageView>(R.id.editAction1).setOnClickListener(EditClickListener(activity, 1))
                activity.findViewById<View>(R.id.editAction3).setOnClickListener(EditClickListener(activity, 3))
                activity.backgroundButton?.setOnClickListener(EditClickListener(activity, 4))
                activity.holderButton?.setOnClickListener(EditClickListener(activity, 5))
                activity.textToolsButton?.setOnClickListener(EditClickListener(activity, 6))
                activity.wrenchButton?.setOnClickListener(EditClickListener(activity, 7))
                // One listener handles the shared popup background and the cancel and outside
                // areas of both the eraser and trash popups.
                val dismissListener = EditClickListener(activity, 8)
                activity.popupBackground?.setOnClickListener(dismissListener)
                val eraseAction = activity.popupEraseDrawing?.findViewById<View>(R.id.eraserPopupConfirm)
                val eraseDismiss = activity.popupEraseDrawing?.findViewById<View>(R.id.eraserPopupCancel)
                val eraseDismissArea = activity.popupEraseDrawing?.findViewById<View>(R.id.eraserPopupOutside)
                eraseDismiss?.setOnClickListener(dismissListener)
                eraseDismissArea?.setOnClickListener(dismissListener)
                // Only the confirm buttons get their own actions: 9 for erasing the drawing and 10
                // for the trash.
                eraseAction?.setOnClickListener(EditClickListener(activity, 9))
                val trashAction = activity.popupTrash?.findViewById<View>(R.id.trashPopupConfirm)
                val trashDismiss = activity.popupTrash?.findViewById<View>(R.id.trashPopupCancel)
                val trashDismissArea = activity.popupTrash?.findViewById<View>(R.id.trashPopupOutside)
                trashDismiss?.setOnClickListener(dismissListener)
                trashDismissArea?.setOnClickListener(dismissListener)
                trashAction?.setOnClickListener(EditClickListener(activity, 10))
                activity.shareButton?.setOnClickListener(EditClickListener(activity, 11))
                activity.shareDialog?.setMenuPressListener(EditActionHandler(activity, 1))
                // After the last listener is set, the payload view, if any, slides to translationY
                // 0 over 200 ms. EditRunnable(activity, 0) runs only when that animation ends.
                activity.findViewById<View>(R.id.editAction2).setOnClickListener(EditClickListener(activity, 2))
                (payload as ViewGroup?)?.animate()?.translationY(0f)?.setDuration(200L)
                    ?.withEndAction(EditRunnable(activity, 0))?.start()
            }

            // Kind 10 hides both views with GONE, so neither keeps its layout space.
            10 -> {
                (target as View).visibility = View.GONE
                (payload as View).visibility = View.GONE
            }

            11 -> {
                // Here the activity arrives as payload and the FolderView as target, the reverse
                // of kind 9.
                val activity = payload as ActivityEditFolder
                // color, title and count are each null when the item or that property is missing,
                // and bindFolder receives those nulls as they are.
                val color = activity.item?.bgColor?.let { it.parseToColorInt("#FFD200") }
                val title = activity.item?.text
                val count = activity.item?.contents?.size
                // The preview shows as locked only when both flags on the activity are true.
                val locked = activity.locked && activity.lockedMode
                (target as FolderView).bindFolder(color, title, count, locked, false)
            }

            12 -> {
                val item = payload as WeeItem
                val activity = target as ActivityMain
                // Items without a password open directly. Otherwise the folder editor is launched
                // in unlock mode (2).
                if (!item.hasPass()) {
                    activity.openList(0, item)
                } else {
                    activity.openFolderEditor(item, 2)
                }
            }

            13 -> {
                // Kind 13 resets alpha to 0 before the animation, so each call fades the new text
                // in from invisible over 500 ms, even if an earlier fade was still running.
                val textView = target as TextView?
                textView?.text = payload as String?
                textView?.alpha = 0f
                textView?.animate()?.alpha(1f)?.setDuration(500L)?.start()
            }

            // Assigning value calls LiveData.setValue, which must happen on the main thread. The
            // state is published as a pair of 0 and the payload string, which may be null.
            14 -> (target as NoteSyncRepository).getSyncStateLiveData().value = Pair(0, payload as String?)
        }
    }
}
