/*
 * Handles the folder picked from a folder list. It puts that folder's text into the label's
 * prompt, makes the label fully opaque and sets a click listener that moves the items into that
 * folder. Both mode branches run the same steps.
 */
package app.listeners

import android.widget.TextView
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem

class FolderSelectListener : Function1<Any, Unit> {

    private var activity: ActivityMain
    private var label: TextView
    private var items: List<WeeItem>
    private var mode: Int

    constructor(activity: ActivityMain, label: TextView, items: List<WeeItem>, mode: Int) {
        this.activity = activity
        this.label = label
        this.items = items
        this.mode = mode
    }

    /**
     * p must be a WeeItem or the cast throws. Each call replaces the label's earlier click
     * listener, so a tap moves the items to the last folder picked.
     */
    override fun invoke(p: Any): Unit {
        var any: Any = p

        when (mode) {

            0 -> {
                any as WeeItem
                label.text = activity.getString(R.string.prompt_folder, any.text)
                label.alpha = 1f

                label.setOnClickListener(ActionClickListener(activity, items, any))
            }
            else -> {
                any as WeeItem
                label.text = activity.getString(R.string.prompt_folder, any.text)
                label.alpha = 1f

                label.setOnClickListener(ActionClickListener(activity, items, any))
            }
        }
    }
}
