/*
 * Routes a click to one of several actions chosen by mode, and each mode casts the untyped holder,
 * extra and target fields to its own types. Mode 0 toggles a checkbox and saves the new-item
 * preference. Mode 1 moves a list of items into a chosen folder and leaves selection mode. Modes 2
 * to 5 look up the clicked row's item in a NoteAdapter and toggle its selection. Any other mode
 * closes the drawing tools of a NoteEditToolsView. A cast that does not fit the mode throws
 * ClassCastException, so callers must pass arguments in the shape each mode expects.
 */
package app.listeners

import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import adapters.holders.FolderHolder
import adapters.holders.NoteAdapter
import adapters.holders.NoteHolder
import adapters.holders.NoteImageHolder
import adapters.holders.NoteLayoutHolder
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.views.DrawView
import com.obbelix.widget.stickynotes.views.NoteEditToolsView

/**
 * The fields are typed Any? or KeyEvent.Callback? so that one class serves every mode; only mode
 * decides how they are read.
 */
class ActionClickListener(private val holder: Any?, private val extra: Any?, private val target: KeyEvent.Callback?, private val mode: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {

            // Mode 0: holder is a CheckBox, extra its label and target the activity. After the
            // toggle, checked stores key_new_item_action 0 (new items open in the editor), and
            // unchecked stores 1; the label takes ActivityMain's subtitle for each value.
            0 -> {
                val cb = holder as CheckBox
                // Toggling first means isChecked below reads the state after this click.
                cb.toggle()
                val main = target as ActivityMain

                // The labelled return ends the lambda after the checked branch, so the writes
                // below run only when the box ends up unchecked.
                val applyChoice = applyChoice@{
                    if (cb.isChecked) {
                        (extra as TextView).text = main.getString(R.string.str_anim_edit_subtitle)
                        // apply() writes to disk asynchronously, but later reads from the same
                        // SharedPreferences already see the new value.
                        val prefs = main.sharedPrefs.edit()
                        prefs.putInt("key_new_item_action", 0)
                        prefs.apply()
                        return@applyChoice
                    }

                    (extra as TextView).text = main.getString(R.string.str_anim_text_view_subtitle)
                    val prefs = main.sharedPrefs.edit()
                    prefs.putInt("key_new_item_action", 1)
                    prefs.apply()
                }

                applyChoice()
            }

            1 -> {
                val main = target as ActivityMain
                // The toast is built before the move, from the list size and the folder's text;
                // for example, three items and a folder titled Work fill the prompt with 3 and
                // Work.
                val prompt = main.getString(R.string.prompt_moved_items, (holder as List<WeeItem>).size, (extra as WeeItem).text)
                main.showToast(prompt)
                val realmManager = main.getRealmManager()

                var selectedFolder: WeeItem? = null
                // The "none" entry that FolderPickerLoadCallback adds has userId "-1". That entry becomes
                // a null folder for moveItems.
                if (extra.userId != "-1")
                    selectedFolder = extra

                // The current time is passed as the move timestamp, and selection mode ends and
                // the dialog closes only after moveItems returns.
                realmManager.moveItems(holder, selectedFolder, System.currentTimeMillis())
                main.setSelectionMode(false)
                main.hideDialog()

            }

            2 -> {

                val view = target as View
                // bindingAdapterPosition gives the row's index in dataSet at click time. Modes 2
                // to 5 differ only in the holder class that extra is cast to, and each passes the
                // row view and null to toggleSelection.
                val item = (holder as NoteAdapter).dataSet[(extra as FolderHolder).bindingAdapterPosition] as WeeItem
                holder.toggleSelection(view, item, null)
            }

            3 -> {
                val view = target as View
                val item = (holder as NoteAdapter).dataSet[(extra as NoteHolder).bindingAdapterPosition] as WeeItem
                holder.toggleSelection(view, item, null)
            }

            4 -> {
                val view = target as View
                val item = (holder as NoteAdapter).dataSet[(extra as NoteLayoutHolder).bindingAdapterPosition] as WeeItem
                holder.toggleSelection(view, item, null)
            }

            5 -> {
                val view = target as View
                val item = (holder as NoteAdapter).dataSet[(extra as NoteImageHolder).bindingAdapterPosition] as WeeItem
                holder.toggleSelection(view, item, null)
            }

            else -> {
                // Any mode outside 0 to 5 lands here, including negative values.
                val tools = holder as NoteEditToolsView
                // Nothing happens while tool 0 is selected. Otherwise triangleTool slides back to
                // x 0 over 200 ms and the DrawView stops taking clicks. The draw icon returns with
                // 14dp padding on every side (42 px at dpi 3.0), then toggleMenu(null) closes any
                // open sub-menu.
                if (tools.selectedTool != 0) {
                    tools.triangleTool?.animate()?.translationX(0f)?.setDuration(200)?.start()
                    val drawView = extra as DrawView?
                    drawView?.isClickable = false
                    val imageView = target as ImageView?
                    imageView?.setImageResource(R.drawable.ic_draw)

                    imageView?.setPadding((tools.dpi * 14).toInt(), (tools.dpi * 14).toInt(),
                            (tools.dpi * 14).toInt(), (tools.dpi * 14).toInt())

                    // The text tools container is shown again and the pen container is hidden, so
                    // the toolbar goes back to text controls.
                    tools.findViewById<View>(R.id.containerNoteToolsText).visibility = View.VISIBLE
                    tools.findViewById<View>(R.id.containerNoteToolsPen).visibility = View.GONE

                    tools.toggleMenu(null)
                }
            }
        }
    }

    /**
     * This constructor is used for the folder move: it fixes mode 1 and takes the activity first,
     * placing it in target.
     */
    constructor(target: ActivityMain, holder: List<WeeItem>, extra: WeeItem) : this(holder, extra, target, 1)
}
