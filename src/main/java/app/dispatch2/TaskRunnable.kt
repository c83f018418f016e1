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

// Runs one of several posted actions, chosen by [kind], on [target] with [payload].
class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            9 -> {
                val activity = target as ActivityEdit
                activity.backgroundPicker = activity.findViewById(2131296625)
                activity.colorPalette = activity.findViewById(2131296626)
                activity.holderPicker = activity.findViewById(2131296628)
                activity.noteEditTools = activity.findViewById(2131296627)
                activity.wrenchTools = activity.findViewById(2131296630)
                activity.menuOverlay = activity.findViewById(2131296669)
                activity.backgroundButton = activity.findViewById(2131296377)
                activity.holderButton = activity.findViewById(2131296389)
                activity.textToolsButton = activity.findViewById(2131296388)
                activity.wrenchButton = activity.findViewById(2131296408)
                activity.shareButton = activity.findViewById(2131296402)
                val tools = activity.noteEditTools
                if (tools != null) {
                    // Offsets scale with screen density. At density 2.0 the tools sit at -120 px,
                    // the background picker at -320, the holder picker at -220 and the wrench
                    // tools at +120.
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
                activity.colorPalette?.post(EditRunnable(activity, 1))
                val styles = activity.selectedStyles
                if (background != null) {
                    val item = activity.weeItem
                    val bgColor = item?.bgColor
                    // With no item or no bgColor, "#FFD200" is used. An unparsable bgColor also
                    // falls back to it.
                    val preferredColor = if (bgColor != null) {
                        bgColor.parseToColorInt("#FFD200")
                    } else {
                        "#FFD200".parseToColorInt("#FFD200")
                    }
                    val item2 = activity.weeItem
                    // A missing item or theme counts as theme 0.
                    val selectedTheme = item2?.bgTheme ?: 0
                    val palette = activity.colorPalette
                    val callback = EditActionHandler(activity, 2)
                    background.selectedColor = preferredColor
                    val backgroundGrid = background.findViewById<RecyclerView>(2131296901)
                    val backgroundItems = background.styleItems
                    background.adapter = IconPickerAdapter(
                        backgroundItems,
                        0,
                        ResultCallback(background, callback, palette, activity.imagePickerLauncher, 3)
                    )
                    background.setSelectedStyles(styles)
                    // Gives -1 when no style item matches. That value is handed to the adapter and
                    // the centering runnable unchanged.
                    val selectedPosition = backgroundItems.indexOfFirst { it.id == selectedTheme }
                    val backgroundAdapter = background.adapter
                    backgroundAdapter?.selectedPosition = selectedPosition
                    backgroundGrid.adapter = backgroundAdapter
                    // Posted so the grid is centered after the adapter is attached and laid out.
                    backgroundGrid.post(
                        GridCenterRunnable(backgroundGrid, 2131099743, selectedPosition)
                    )
                }
                // Must be set before the holder picker below reads it. A missing item means holder
                // 0.
                activity.holderStyle.id = activity.weeItem?.holder ?: 0
                val holderIcon = activity.findViewById<ImageView>(2131296673)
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
                    // Selection goes by id, while selectedPosition is only used to scroll the
                    // grid.
                    holder.adapter?.selectById(selectedHolder)
                    val holderGrid = holder.findViewById<RecyclerView>(2131296904)
                    holderGrid.adapter = holder.adapter
                    holderGrid.post(
                        GridCenterRunnable(holderGrid, 2131099746, selectedPosition)
                    )
                }
                val toolsListener = EditClickListener(activity, 12)
                val toolsContainer = activity.noteLayout?.findViewById<View>(2131296629)
                toolsContainer?.findViewById<View>(2131296459)?.setOnClickListener(
                    EditClickListener(activity, 13)
                )
                activity.stylesToolbar = toolsContainer?.findViewById(2131297072)
                // The toolbar is hidden while the keyboard is shown.
                activity.stylesToolbar?.visibility = if (activity.keyboardShown) View.GONE else View.VISIBLE
                // stylesOrder[i] is the style key for dots[i]. Both lists must keep the same order
                // and length.
                val stylesOrder = listOf(1, 2, 3, 5)
                val dots = listOf(
                    toolsContainer?.findViewById<View>(2131296447),
                    toolsContainer?.findViewById<View>(2131296448),
                    toolsContainer?.findViewById<View>(2131296446),
                    toolsContainer?.findViewById<View>(2131296449)
                )
                dots.forEach { dot ->
                    dot?.setOnClickListener(toolsListener)
                    val styleKey = stylesOrder[dots.indexOf(dot)]
                    // Tags come from the key. For key 3 the image is "30", the text is "300" and
                    // the icon is "3000".
                    dot?.findViewWithTag<ImageView>((styleKey * 10).toString())?.alpha =
                        if (styleKey in styles) 1f else 0.5f
                    dot?.findViewWithTag<TextView>((styleKey * 100).toString())?.text =
                        activity.getString(if (styleKey in styles) 2131820909 else 2131820580)
                    dot?.findViewWithTag<ImageView>((styleKey * 1000).toString())?.setImageResource(
                        if (styleKey in styles) 2131165474 else 2131165473
                    )
                }
                val menuButton = activity.findViewById<ImageView>(2131296388)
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
                activity.findViewById<ImageView>(2131296387).setOnClickListener(EditClickListener(activity, 1))
                activity.findViewById<View>(2131296429).setOnClickListener(EditClickListener(activity, 3))
                activity.backgroundButton?.setOnClickListener(EditClickListener(activity, 4))
                activity.holderButton?.setOnClickListener(EditClickListener(activity, 5))
                activity.textToolsButton?.setOnClickListener(EditClickListener(activity, 6))
                activity.wrenchButton?.setOnClickListener(EditClickListener(activity, 7))
                // One listener is shared by the popup background and both popups' dismiss views.
                val dismissListener = EditClickListener(activity, 8)
                activity.popupBackground?.setOnClickListener(dismissListener)
                val eraseAction = activity.popupEraseDrawing?.findViewById<View>(2131296397)
                val eraseDismiss = activity.popupEraseDrawing?.findViewById<View>(2131296379)
                val eraseDismissArea = activity.popupEraseDrawing?.findViewById<View>(2131296657)
                eraseDismiss?.setOnClickListener(dismissListener)
                eraseDismissArea?.setOnClickListener(dismissListener)
                eraseAction?.setOnClickListener(EditClickListener(activity, 9))
                val trashAction = activity.popupTrash?.findViewById<View>(2131296398)
                val trashDismiss = activity.popupTrash?.findViewById<View>(2131296380)
                val trashDismissArea = activity.popupTrash?.findViewById<View>(2131296658)
                trashDismiss?.setOnClickListener(dismissListener)
                trashDismissArea?.setOnClickListener(dismissListener)
                trashAction?.setOnClickListener(EditClickListener(activity, 10))
                activity.shareButton?.setOnClickListener(EditClickListener(activity, 11))
                activity.shareDialog?.setMenuPressListener(EditActionHandler(activity, 1))
                activity.findViewById<View>(2131296713).setOnClickListener(EditClickListener(activity, 2))
                (payload as ViewGroup?)?.animate()?.translationY(0f)?.setDuration(200L)
                    ?.withEndAction(EditRunnable(activity, 0))?.start()
            }

            10 -> {
                (target as View).visibility = View.GONE
                (payload as View).visibility = View.GONE
            }

            11 -> {
                val activity = payload as ActivityEditFolder
                val color = activity.item?.bgColor?.let { it.parseToColorInt("#FFD200") }
                val title = activity.item?.text
                val count = activity.item?.contents?.size
                // Shown as locked only when both flags are set.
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
                val textView = target as TextView?
                textView?.text = payload as String?
                textView?.alpha = 0f
                textView?.animate()?.alpha(1f)?.setDuration(500L)?.start()
            }

            14 -> (target as NoteSyncRepository).getSyncStateLiveData().value = Pair(0, payload as String?)
        }
    }
}
