/*
 * Renders a folder tile from a colour, name, item count, lock flag and check flag. bindFolder
 * looks up the child views once, picks the count label, and sets the visibility of the paper, lock
 * and check views. It then hands tinting to applyColor, which resolves a missing colour from
 * shared preferences. When asked to save, applyColor also records the resolved colour, and the
 * color property reports that value.
 */
package com.obbelix.widget.stickynotes.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.utils.getContrastColor
import com.obbelix.widget.stickynotes.utils.getTopperColor
import com.obbelix.widget.stickynotes.utils.parseToColorInt

class FolderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    companion object {
        const val DEFAULT_STATE = 0x00

    }

    /**
     * Reports the last colour applied with save set, and DEFAULT_STATE (0) until the first such
     * call.
     */
    val color
        get() = savedColor
    var backHigh: View? = null
    var backLow: View? = null
    var paper: View? = null
    var front: View? = null

    var tvFolderName: TextView? = null
    var tvContentsCount: TextView? = null
    var lock: ImageView? = null
    var check: View? = null

    var initDone: Boolean = false
    var savedColor: Int = DEFAULT_STATE

    fun bindFolder(color: Int?, name: String?, count: Int?, isLocked: Boolean, showCheck: Boolean) {
        // Child lookups happen only on the first bind, so the children must already be inflated by
        // then; later binds reuse the cached references, which stay null if an id is absent.
        if (!initDone) {
            backHigh = findViewById(R.id.folderTabHigh)
            backLow = findViewById(R.id.folderTabLow)
            paper = findViewById(R.id.folderPaper)
            front = findViewById(R.id.folderFront)

            tvFolderName = findViewById(R.id.folderName)
            tvContentsCount = findViewById(R.id.folderContents)
            lock = findViewById(R.id.lock)
            check = findViewById(R.id.btnCheck)

            initDone = true
        }
        // Locking takes priority over the count. A null count is treated like zero, and every
        // other count except 1, negatives included, uses the formatted string.
        if (isLocked) {
            tvContentsCount?.text = context.getString(R.string.locked_folder)
        } else if ((count ?: 0) == 0) {
            tvContentsCount?.text = context.getString(R.string.empty_folder)
        } else if (count == 1) {
            tvContentsCount?.text = context.getString(R.string.one_folder_item)

        } else {
            tvContentsCount?.text = context.getString(R.string.n_folder_items, count)
        }

        // INVISIBLE rather than GONE keeps the paper's space in the layout, so the tile does not
        // shift between empty and filled folders.
        paper?.visibility = if ((count ?: 0) != 0 && !isLocked) View.VISIBLE else View.INVISIBLE
        lock?.isVisible = isLocked
        check?.isVisible = showCheck

        applyColor(true, color)

        tvFolderName?.text = name ?: context.getString(R.string.def_folder_name)
    }
    fun applyColor(save: Boolean, color: Int?) {
        val prefs = context.getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE)

        // With no colour passed, the stored last folder colour is parsed. The same default string
        // is used when the preference is missing and when getString returns null, and a second
        // fallback is passed to parseToColorInt.
        val mainColor = color ?: run {
            prefs.getString("key_last_folder_color", "#FEDF7A")?.parseToColorInt("#FFD200") ?: "#FEDF7A".parseToColorInt("#FFD200")
        }
        val backColor = mainColor.getTopperColor(true)

        backHigh?.backgroundTintList = ColorStateList.valueOf(backColor)
        backLow?.backgroundTintList = ColorStateList.valueOf(backColor)
        front?.backgroundTintList = ColorStateList.valueOf(mainColor)
        // Text contrast is computed only from the passed colour; when it is null, the text and
        // lock tint stay black even though the tile uses the preference colour.
        val textColor = color?.getContrastColor() ?: Color.BLACK
        tvFolderName?.setTextColor(textColor)
        tvContentsCount?.setTextColor(textColor)
        lock?.imageTintList = ColorStateList.valueOf(textColor)

        // The resolved colour, including any preference fallback, is what gets saved, not the
        // possibly null argument.
        if (save) {
            savedColor = mainColor
        }
    }
}
