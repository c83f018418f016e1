package com.obbelix.widget.stickynotes.views

import app.storage.InvokeAction
import adapters.holders.DecorInfo
import adapters.holders.IconPickerAdapter
import android.animation.LayoutTransition
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.OnSelectHandler
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import app.ui.callbacks.DispatchingCallback
import app.network.MultiCallback
import handlers.ViewActionHandler
import com.obbelix.widget.stickynotes.utils.getTextGravity
import com.obbelix.widget.stickynotes.utils.getFontResource
import com.obbelix.widget.stickynotes.utils.includeItalic
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import com.obbelix.widget.stickynotes.utils.applyFontWithStyle
import app.listeners.ActionClickListener
import app.listeners.NoteActionListener
import app.listeners.NoteToolClickListener
import app.ui.EditLongClickListener
import app.ui.SeekBarListener
import app.ui.SlidingMenuLayout
import app.ui.PenSizeSeekListener
import app.ui.TintToggleListener
import app.ui.ToolClickListener
import app.ui.UndoLongClickListener

/**
 * Editor tool menu for a sticky note.
 * Holds the text style and pen tools with their sub-menus.
 */
class NoteEditToolsView(context: Context, attrs: AttributeSet) : SlidingMenuLayout(context, attrs) {

    // Shared font state — used by the font picker and updateFontFace()
    var fontDecor = DecorInfo()

    // Cached references to draw/text views (set during bindItem)
    var drawView: DrawView? = null
    /**
     * Kept so updateFontFace can restyle the text after bindItem returns.
     */
    var etText: EditText? = null

    // Tab selection state (0 = Text, 1 = Pen), read from the tool triangle position
    val selectedTool: Int
        get() = if (triangleTool?.translationX == 0f) 0 else 1

    // Tab highlights and selection triangles
    var highlightToolsText: ImageView? = null
    var highlightToolsPen: ImageView? = null
    var triangleTextAlign: View? = null
    var triangleTool: View? = null

    // Main toolbar buttons
    var btnFontFaceTextView: TextView? = null
    var btnFontColorImageView: ImageView? = null
    var btnTextAlignImageView: ImageView? = null
    var btnTextSizeTextView: TextView? = null
    var btnPenColorImageView: ImageView? = null
    var btnPenSizeImageView: ImageView? = null

    // Sub-menu references
    var subMenuFontFaces: View? = null
    var subMenuFontAligns: View? = null
    var subMenuFontColors: PickerViewColorPalette? = null

    var subMenuFontSizes: View? = null

    // Pen eraser has no own sub-menu; a hidden placeholder view stands in for it
    var subMenuPenEraser: View? = View(context).apply { visibility = GONE }
    var subMenuPenColors: PickerViewColorPalette? = null
    var subMenuPenSizes: View? = null

    // Font face picker adapter
    private var fontFaceAdapter: IconPickerAdapter? = null
    var selectedFontStyle = 0

    override fun onMenuSelected(view: View?) {
        // Hide any floating pickers when the menu itself is interacted with
        openedMenu?.let {
            it.visibility = View.GONE
            highlight?.alpha = 0f
            openedMenu = null
        }

        // Leave eraser mode when interacting with edit tools
        drawView?.let {
            if (it.eraserMode) it.setEraser(false)
        }
    }

    override fun toggleMenu(view: View?) {
        // Picked before super.toggleMenu so the highlight matches the active tab.
        highlight = if (selectedTool == 0) highlightToolsText else highlightToolsPen
        super.toggleMenu(view)
        // The eraser placeholder toggles eraser mode whichever branch runs. Any other menu turns
        // eraser mode off.
        if (view == openedMenu) {
            if (view == subMenuPenEraser) {
                // Toggle eraser/pen with eraser display button
                drawView?.let { if (it.eraserMode) it.setEraser(false) else it.setEraser(true) }
            }
        } else {
            // Scroll the font grid so the selected font sits near the center
            if (view == subMenuFontFaces) {
                val grid = subMenuFontFaces?.findViewById<RecyclerView>(R.id.gridFontFace)
                val layoutManager = grid?.layoutManager as? GridLayoutManager
                val adapter = grid?.adapter as? IconPickerAdapter
                // Example: width 1080 px at dpi 3 gives 540 - 90 - 24 = 426 px, the offset from
                // the grid's start to the selected row.
                val offset = width / 2 - (dpi * 60 / 2).toInt() - (dpi * 8).toInt()
                layoutManager?.scrollToPositionWithOffset(adapter?.selectedPosition ?: 0, offset)
            }

            // Toggle eraser mode with the eraser button
            if (view == subMenuPenEraser) {
                drawView?.let { if (!it.eraserMode) it.setEraser(true) else it.setEraser(false) }
            } else {
                // Disable eraser mode if leaving that menu
                drawView?.let { if (it.eraserMode) it.setEraser(false) }
            }
        }
    }

    /** Applies a font color to the EditText and toolbar button. */
    fun applyFontColor(color: Int, etText: EditText?, isInit: Boolean) {
        if (!isInit) etText?.setTextColor(color)
        val button = btnFontColorImageView ?: return
        // White clears the tint instead of applying it, so the icon shows its own colors.
        if (color == Color.WHITE) button.imageTintList = null
        else button.imageTintList = ColorStateList.valueOf(color)
    }

    /** Applies text alignment to the EditText and triangle indicator. */
    fun applyTextAlign(align: Int, etText: EditText?, isInit: Boolean) {
        val alignIcon = when (align) {
            1 -> R.drawable.vc_baseline_format_align_center_24
            2 -> R.drawable.vc_baseline_format_align_right_24
            else -> R.drawable.vc_baseline_format_align_left_24
        }
        btnTextAlignImageView?.setImageResource(alignIcon)
        // Horizontal alignment is always combined with TOP, so text stays anchored at the top.
        if (!isInit) etText?.gravity = android.view.Gravity.TOP or align.getTextGravity()
        // Moves 60 units per step. At dpi 2, center (1) sits at 120 px and right (2) at 240 px.
        triangleTextAlign?.translationX = 60 * align * dpi
    }

    /** Returns the currently selected text alignment index (0=left, 1=center, 2=right). */
    fun getSelectedTextAlign(): Int {
        val tx = triangleTextAlign?.translationX ?: return 0
        // Exact float match against the offsets applyTextAlign sets. Any other offset, including
        // an unset triangle, reads as left (0).
        return when (tx) {
            120 * dpi -> 2
            60 * dpi -> 1
            else -> 0
        }
    }

    /** Returns the currently selected text size from the seekbar, or the default. */
    fun getSelectedTextSize(): Int {
        // 16 matches the default text size used in bindItem.
        val seekBar = subMenuFontSizes?.findViewById<SeekBar>(R.id.barTextSize) ?: return 16
        return seekBar.progress
    }

    fun setPenSize(progress: Float) {
        drawView?.setPenThickness(progress)
        // The same value sets the stroke thickness and the button icon's scale factor.
        btnPenSizeImageView?.let { it.scaleX = progress; it.scaleY = progress }
    }

    /**
     * Binds this view to a sticky note item.
     * Sets up click listeners, sub-menu pickers, seek bars, and tab switching.
     */
    fun bindItem(item: WeeItem?, etText: EditText?, drawView: DrawView?, btnTool: ImageView?) {
        // Initialize
        selectedFontStyle = item?.fontStyle ?: 0
        // The font index doubles as the position in fontPicks, so that list's order must follow
        // the index.
        fontDecor.id = item?.font ?: 0
        fontDecor.resId = fontDecor.id.getFontResource()
        this.drawView = drawView
        this.etText = etText

        // Main buttons
        val isTextTool = item?.lastUsedTool == 0
        // A null item counts as neither tool. The drawing surface is not clickable, yet the pen
        // container is shown.
        drawView?.isClickable = item?.lastUsedTool == 1
        val btnToolPadding = if (isTextTool) 14 else 7
        val btnToolImg = if (isTextTool) R.drawable.vc_baseline_shortcut_24 else R.drawable.vc_baseline_edit_note_24
        btnTool?.apply {
            (dpi * btnToolPadding).toInt().let { setPadding(it, it, it, it) }
            setImageResource(btnToolImg)
        }
        findViewById<View>(R.id.containerNoteToolsText).visibility = if (isTextTool) VISIBLE else GONE
        findViewById<View>(R.id.containerNoteToolsPen).visibility = if (isTextTool) GONE else VISIBLE
        highlightToolsText = findViewById(R.id.ghostToolsText)
        highlightToolsPen = findViewById(R.id.ghostToolsPen)
        triangleTool = findViewById(R.id.triangleTool)
        triangleTextAlign = findViewById(R.id.triangleTextAlign)

        // Get references to elements inside the CL
        btnFontFaceTextView = findViewById(R.id.btnFontFaceTextView)
        btnFontColorImageView = findViewById(R.id.btnFontColorImageView)
        btnTextAlignImageView = findViewById(R.id.btnTextAlignImageView)
        btnTextSizeTextView = findViewById(R.id.btnTextSizeTextView)
        btnPenColorImageView = findViewById(R.id.btnPenColorImageView)
        btnPenSizeImageView = findViewById(R.id.btnPenSizeImageView)

        // Get references to sub-menus
        subMenuFontFaces = findViewById(R.id.containerFontFaces)
        subMenuFontColors = findViewById(R.id.containerFontColor)
        subMenuFontAligns = findViewById(R.id.containerFontAlign)

        subMenuFontSizes = findViewById(R.id.containerFontSize)
        subMenuPenColors = findViewById(R.id.containerPenColor)
        subMenuPenSizes = findViewById(R.id.containerPenSize)

        // Set triangle position based on current tool
        triangleTool?.translationX = if (item?.lastUsedTool == 0) 0f else 50f * dpi

        // Register highlights (for menus without own highlight views)
        highlightXMap[subMenuFontFaces] = 6f
        highlightXMap[subMenuPenEraser] = 6f
        highlightXMap[subMenuFontColors] = 56f
        highlightXMap[subMenuPenColors] = 56f
        highlightXMap[subMenuFontAligns] = 106f
        highlightXMap[subMenuFontSizes] = 156f
        highlightXMap[subMenuPenSizes] = 156f
        // Runs after every entry is registered, so all of them get scaled.
        super.scaleHighlightXMap()

        // Set initial font face info TV
        updateFontFace(true)

        // Font face picker setup
        val fontPicks = listOf(
            DecorInfo(),  // Default picker option
            DecorInfo(R.font.fz_pixel, 1),
            DecorInfo(R.font.fz_round, 2),
            DecorInfo(R.font.prompt, 3),
            DecorInfo(R.font.inrtiapers, 4),
            DecorInfo(R.font.pwafy, 5),
            DecorInfo(R.font.retro, 6),
            DecorInfo(R.font.custom, 7),
            DecorInfo(R.font.ubu_title, 8),
            DecorInfo(R.font.ubu, 9),
            DecorInfo(R.font.rampa, 10),
            DecorInfo(R.font.poppins, 11),
            DecorInfo(R.font.nunito, 12)
        )
        // Picker position equals the font index only because fontPicks lists fonts in index order
        // from 0.
        fontFaceAdapter = IconPickerAdapter(fontPicks, 2, OnSelectHandler(this, 5)).apply { selectedPosition = fontDecor.id }
        val gridRv = subMenuFontFaces?.findViewById<RecyclerView>(R.id.gridFontFace)
        gridRv?.adapter = fontFaceAdapter
        gridRv?.scrollToPosition(fontDecor.id)

        // Set menu button highlight color
        val btnBold = subMenuFontFaces?.findViewById<View>(R.id.btnBoldFont)
        val btnItalic = subMenuFontFaces?.findViewById<View>(R.id.btnItalicFont)
        // Styles 1 and 3 count as bold.
        val boldColor = if (selectedFontStyle.let { it == 1 || it == 3 }) R.color.accent_orange else R.color.dim_gray
        val italicColor = if (selectedFontStyle.includeItalic()) R.color.accent_orange else R.color.dim_gray
        btnBold?.backgroundTintList = ColorStateList.valueOf(context.resources.getColor(boldColor, null))
        btnItalic?.backgroundTintList = ColorStateList.valueOf(context.resources.getColor(italicColor, null))

        // Bold/Italic logic sub-menu button click listeners
        btnBold?.setOnClickListener(TintToggleListener(this@NoteEditToolsView, btnBold, 0))
        btnItalic?.setOnClickListener(TintToggleListener(this@NoteEditToolsView, btnItalic, 1))

        // Font/Pen color picker setup
        val defColor = "#000000"
        // A missing color and an unparsable one both end up black.
        var selectedColor = item?.textColor?.let { it.parseToColorInt(defColor) } ?: Color.BLACK
        applyFontColor(selectedColor, etText, true)
        // Text and pen keep separate recent-color lists under different keys.
        subMenuFontColors?.setupPickers(selectedColor, "sd_last_colors_text", DispatchingCallback(9, this, etText))

        selectedColor = item?.penColor?.let { it.parseToColorInt(defColor) } ?: Color.BLACK
        drawView?.setPenColor(selectedColor)
        // Same white rule as applyFontColor.
        btnPenColorImageView?.imageTintList = if (selectedColor == Color.WHITE) null else ColorStateList.valueOf(selectedColor)
        subMenuPenColors?.setupPickers(selectedColor, "sd_last_colors_pen", DispatchingCallback(10, this@NoteEditToolsView, drawView))

        // Sliders
        val barTextSize = subMenuFontSizes?.findViewById<SeekBar>(R.id.barTextSize)
        val barPenSize = subMenuPenSizes?.findViewById<SeekBar>(R.id.barPenSize)
        val textSize = item?.textSize ?: 16
        barTextSize?.progress = textSize
        barTextSize?.setOnSeekBarChangeListener(SeekBarListener(this, etText, 2))
        val penSize = item?.penSize ?: 4
        // The pen bar works in steps of 4 with integer division: pen size 4 gives progress 1, and
        // 10 gives 2.
        barPenSize?.progress = penSize / 4
        barPenSize?.setOnSeekBarChangeListener(PenSizeSeekListener(this))

        // Set initial position of align triangle
        applyTextAlign(item?.textAlign ?: 0, etText, true)
        btnTextSizeTextView?.text = textSize.toString()
        // Uses the stored pen size, not the seek bar's progress.
        setPenSize(penSize.toFloat())

        // Enable CHANGING transitions on the parent layout
        (parent as ViewGroup).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        // Main button click listeners
        btnFontFaceTextView?.setOnClickListener(ToolClickListener(this@NoteEditToolsView, 5))
        btnFontColorImageView?.setOnClickListener(ToolClickListener(this@NoteEditToolsView, 0))
        btnPenColorImageView?.setOnClickListener(ToolClickListener(this@NoteEditToolsView, 1))
        val containerAligns = findViewById<LinearLayout>(R.id.containerAligns)
        val alignListener = NoteActionListener(6, this, etText)
        containerAligns.children.forEach { it.setOnClickListener(alignListener) }
        btnTextAlignImageView?.setOnClickListener(ToolClickListener(this@NoteEditToolsView, 2))
        btnTextSizeTextView?.setOnClickListener(ToolClickListener(this@NoteEditToolsView, 3))
        btnPenSizeImageView?.setOnClickListener(ToolClickListener(this@NoteEditToolsView, 6))

        // Segmented button group — edit menu
        val containerEditButtons = findViewById<ViewGroup>(R.id.containerEditButtons)
        // Depends on child order: the last child is taken as undo.
        val btnEditUndo = containerEditButtons.children.last()
        // Shown enabled only when there is drawing content, dimmed otherwise.
        btnEditUndo.alpha = when {
            drawView?.hasContent() ?: false -> 1.0f
            else -> 0.3f
        }
        containerEditButtons.setOnClickListener(NoteActionListener(7, drawView, this@NoteEditToolsView))
        containerEditButtons.setOnLongClickListener(EditLongClickListener(drawView, this@NoteEditToolsView,))

        // Pen Eraser button listener
        findViewById<View>(R.id.btnEraser).setOnClickListener(ToolClickListener(this@NoteEditToolsView, 4))

        // Main draw buttons
        val containerDrawButtons = findViewById<ViewGroup>(R.id.containerDrawButtons)
        // First child is redo and last is undo, so the layout order must stay as is.
        val btnRedo = containerDrawButtons.children.first()
        val btnUndo = containerDrawButtons.children.last()
        containerDrawButtons.setOnClickListener(NoteToolClickListener(drawView, btnRedo, btnUndo, btnEditUndo, 1))
        containerDrawButtons.setOnLongClickListener(UndoLongClickListener(drawView, btnRedo, btnUndo, btnEditUndo))
        // Update state when changes are made
        if (drawView != null) {
            val stateHandler = ViewActionHandler(drawView, btnRedo, btnEditUndo, 1)
            // Registered only when a drawing surface exists.
            drawView.firstStrokeListener = MultiCallback(InvokeAction(stateHandler, 5), 13)
        }

        // Lock and back buttons
        findViewById<View>(R.id.btnLockState).setOnClickListener(ActionClickListener(this@NoteEditToolsView, drawView, btnTool, 6))
        findViewById<View>(R.id.btnBackIcon).setOnClickListener(NoteToolClickListener(this@NoteEditToolsView, drawView, etText, btnTool))
    }

    /** Applies the selected font and style to the font face button and, unless initializing, to the text. */
    fun updateFontFace(isInit: Boolean) {
        btnFontFaceTextView?.let { it.applyFontWithStyle(fontDecor.resId, selectedFontStyle) }
        if (!isInit) {
            // Skipped during init, so binding does not overwrite the text's font.
            this@NoteEditToolsView.etText?.let { it.applyFontWithStyle(fontDecor.resId, selectedFontStyle) }
        }
    }
}
