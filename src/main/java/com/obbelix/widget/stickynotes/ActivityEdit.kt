package com.obbelix.widget.stickynotes

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.children
import androidx.fragment.app.V_2

import coil.load

import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.models.WeeItem
import com.obbelix.widget.stickynotes.views.DrawView
import com.obbelix.widget.stickynotes.views.NoteEditToolsView
import com.obbelix.widget.stickynotes.views.PickerViewBackground
import com.obbelix.widget.stickynotes.views.PickerViewColorPalette
import com.obbelix.widget.stickynotes.views.PickerViewHolder
import com.obbelix.widget.stickynotes.views.ShareDialogView
import com.obbelix.widget.stickynotes.views.WrenchToolsView

import core.ContextHolder

import adapters.holders.DecorInfo

import app.widget.helpers.ActivityViewModelHolder
import helpers.cancelReminder
import helpers.captureView
import helpers.getBgThemeResource
import helpers.getPrefs
import helpers.hideKeyboard
import helpers.isColorLight
import helpers.saveLastColor
import helpers.scheduleReminder
import helpers.shadeColor
import helpers.toggleVisibility
import helpers.updateContainerWidgets
import helpers.updateWidget

import java.util.ArrayList
import java.util.Date

import app.sync.NoteSyncRepository

import app.ui.SlidingMenuLayout

class ActivityEdit : AppCompatActivity() {
    companion object {
        const val DEFAULT_FLAG = 0
    }

    var et: EditText? = null
    private var noteEditTools: NoteEditToolsView? = null
    private var wrenchTools: WrenchToolsView? = null
    private var shareDialog: ShareDialogView? = null
    private var holderPicker: PickerViewHolder? = null
    private var backgroundPicker: PickerViewBackground? = null
    private var colorPalette: PickerViewColorPalette? = null
    var drawView: DrawView? = null
    private var noteCard: CardView? = null
    private var toolbarViewT: View? = null
    var backgroundImage: ImageView? = null
    private var noteLayout: ConstraintLayout? = null

    var toolbarIconW: ImageView? = null
    var toolbarIconX: ImageView? = null
    var toolbarIconY: ImageView? = null
    var toolbarIconZ: ImageView? = null
    var toolbarIconA: ImageView? = null

    private var weeItem: WeeItem? = null
    lateinit var realmManager: NoteSyncRepository

    private var backgroundImageChanged = false
    private var menuOpen = false
    private var menuOverlay: View? = null
    private var keyboardShown = false
    private var noteSaved = false
    private var holderStyle = DecorInfo()
    private val backgroundStyle = DecorInfo()

    private var openedMenu: View? = null
    private var popupBackground: View? = null
    private var openedPopup: View? = null
    private var popupTrash: View? = null
    private var popupEraseDrawing: View? = null
    private var popupStylesPicker: View? = null

    private val translationByViewMap = mutableMapOf<View?, Float>()
    var scale = 1f
    private lateinit var settingsStore: ActivityViewModelHolder
    private val selectedStyles = ArrayList<String>()

    private val imagePickerLauncher = registerForActivityResult(V_2(1)) { result ->
        if (result != null) {
            backgroundImage?.visibility = View.VISIBLE
            backgroundImageChanged = true
            backgroundImage?.load(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Clears every notification this app has posted each time the editor opens.
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancelAll()
        setContentView(R.layout.activity_edit)
        val statusBarColor = getColor(R.color.colorPrimary)
        // control navigation bar icons color
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars =
            isColorLight(statusBarColor)
        ContextHolder.appContext = applicationContext
        // The first editor to open creates the repository and publishes it as the shared instance;
        // later openings reuse it. The settings holder below follows the same pattern.
        val manager = NoteSyncRepository.instance ?: NoteSyncRepository()
        NoteSyncRepository.instance = manager
        realmManager = manager
        val holder = ActivityViewModelHolder.instance ?: ActivityViewModelHolder()
        ActivityViewModelHolder.instance = holder
        settingsStore = holder
        // weeItem stays null until the LiveData delivers a value, and saveNote does nothing before
        // then.
        realmManager.getLiveData().observe(this) {
            weeItem = it
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves whenever the screen is left, unless saveAndClose already saved, so the same edits
        // are not written twice.
        if (!noteSaved) {
            saveNote()
        }
    }

    fun clearBackgroundImage() {
        // Acts only while the image is shown, so a second call neither marks a change nor forces a
        // background rewrite on save.
        if (backgroundImage?.visibility == View.VISIBLE) {
            backgroundImageChanged = true
            backgroundImage?.load(null as Drawable?)
            backgroundImage?.visibility = View.GONE
        }
    }

    fun applyBackgroundStyle(bgTheme: Int, hasUserBG: Boolean) {
        backgroundStyle.id = bgTheme
        noteCard?.visibility = if (hasUserBG) View.INVISIBLE else View.VISIBLE

        // With scale 2, style 1 gets 20 px of top padding and other styles get 50 px. With a user
        // background both paddings are 0.
        val topPading = if (hasUserBG) 0 else (if (bgTheme == 1) 10 * scale else 25 * scale).toInt()
        val padding = if (hasUserBG) 0 else (10 * scale).toInt()

        noteLayout?.setPadding(0, topPading, 0, 0)
        et?.setPadding(padding, 0, padding, padding)
        findViewById<TextView>(R.id.noteTextView).setPadding(padding, 0, padding, padding)
        val bgRes = getBgThemeResource(bgTheme)
        noteLayout?.setBackgroundResource(bgRes)
        findViewById<ImageView>(R.id.backgroundPatternImage).setBackgroundResource(bgRes)
    }

    fun applyNoteColor(colorInt: Int) {
        noteCard?.setCardBackgroundColor(colorInt)
        noteCard?.children?.first()?.setBackgroundColor(shadeColor(colorInt, false))

        // Choosing a color resets any non-zero background style to style 0. When the style is
        // already 0, the user image is cleared instead.
        if (backgroundStyle.id != 0) {
            applyBackgroundStyle(0, false)
        } else {
            clearBackgroundImage()
        }
    }

    fun shareBitmap(bitmap: Bitmap?, share: Boolean) {
        // A null bitmap gives an empty list, which is still handed to the dialog.
        val bitmapsL = ArrayList<Bitmap>()
        if (bitmap != null) {
            bitmapsL.add(bitmap)
        }
        if (share) {
            shareDialog?.shareBitmaps(bitmapsL)
        } else {
            shareDialog?.saveBitmaps(bitmapsL)
        }
    }

    /**
     * Compares each editor value with weeItem and copies every difference into both wi and the
     * MongoNote sent to sync. Most differences are also kept in prefs as defaults for new notes.
     * Cleared values go to the sync note as "" or 0.
     */
    fun saveNote() {
        var hasChanges = false
        weeItem?.let { wi ->
            val note = MongoNote(wi._id.toString())
            val db = realmManager.getRealm()
            db?.a()
            //Text Note
            val s = et?.text?.toString()
            // When there is no editor, s is null, which differs from any stored text and is saved
            // as "".
            if (s != wi.text) {
                hasChanges = true
                wi.text = s ?: ""
                note.setText(s ?: "")
            }

            val bgColorString = colorPalette?.currentColorHEXString ?: "#FFD200"
            if (bgColorString != wi.bgColor) {
                hasChanges = true
                wi.bgColor = bgColorString
                note.setColor(bgColorString)
                //Save Last Used Color
                saveLastColor(this, bgColorString, "sd_last_colors")
            }

            // Style 1 is stored on the note but never becomes the remembered default.
            if (wi.bgTheme != backgroundStyle.id) {
                hasChanges = true
                wi.bgTheme = backgroundStyle.id
                note.setBgTheme(backgroundStyle.id)
                if (backgroundStyle.id != 1) {
                    val editor = getPrefs(this).edit()
                    editor.putInt("last_bg_style", backgroundStyle.id)
                    editor.apply()
                }
            }

            if (wi.holder != holderStyle.id) {
                hasChanges = true
                wi.holder = holderStyle.id
                note.setHolder(holderStyle.id)
                val editor = getPrefs(this).edit()
                editor.putInt("last_holder", holderStyle.id)
                editor.apply()
            }

            val fontDecor = noteEditTools?.fontDecor
            if (wi.font != fontDecor?.id) {
                hasChanges = true
                wi.font = fontDecor?.id ?: 0
                note.setFont(fontDecor?.id ?: 0)
                val editor = getPrefs(this).edit()
                editor.putInt("last_font", fontDecor?.id ?: 0)
                editor.apply()
            }

            if (wi.fontStyle != noteEditTools?.selectedFontStyle) {
                hasChanges = true
                wi.fontStyle = noteEditTools?.selectedFontStyle ?: 0
                note.setFontStyle(noteEditTools?.selectedFontStyle ?: 0)
                val editor = getPrefs(this).edit()
                editor.putInt("last_text_style", noteEditTools?.selectedFontStyle ?: 0)
                editor.apply()
            }

            // A missing drawable means the user image was removed: the stored data is dropped and
            // the sync note gets "".
            if (backgroundImageChanged) {
                val backgroundImageView = findViewById<ImageView>(R.id.backgroundImage)
                if (backgroundImageView.drawable == null) {
                    wi.bgImageData = null
                    wi.hasUserBG = false
                    note.setBgImage64("")
                    hasChanges = true
                } else {
                    // Only the first captured image is used; hasChanges is set inside the
                    // callback.
                    captureView(
                        backgroundImageView,
                        false
                    ) { result ->
                        hasChanges = true
                        val image = result[0]
                        note.setBgImage64(image.base64)
                        wi.hasUserBG = true
                        wi.bgImageData = image.data
                    }
                }
            }

            val colorString = noteEditTools?.subMenuFontColors?.currentColorHEXString ?: "#000000"
            if (wi.textColor != colorString) {
                hasChanges = true
                wi.textColor = colorString
                note.setTextColor(colorString)
                //Save Last Used Color for Text
                saveLastColor(this, colorString, "sd_last_colors_text")
            }

            val textAlign = noteEditTools?.selectedTextAlign ?: 0
            if (wi.textAlign != textAlign) {
                hasChanges = true
                wi.textAlign = textAlign
                note.setTextAlign(textAlign)
                val editor = getPrefs(this).edit()
                editor.putInt("last_text_align", textAlign)
                editor.apply()
            }

            val textSize = noteEditTools?.selectedTextSize ?: 16
            if (wi.textSize != textSize) {
                hasChanges = true
                wi.textSize = textSize
                note.setTextSize(textSize)
                val editor = getPrefs(this).edit()
                editor.putInt("last_text_size", textSize)
                editor.apply()
            }

            //Last used tool
            val selectedTool = noteEditTools?.selectedTool ?: 0
            if (wi.lastUsedTool != selectedTool) {
                hasChanges = true
                wi.lastUsedTool = selectedTool
                note.setLastUsedTool(selectedTool)
                val editor = getPrefs(this).edit()
                editor.putInt("last_used_tool", selectedTool)
                editor.apply()
            }

            // The drawing is recaptured only after an edit. An emptied canvas clears stored data
            // only if some existed, so erasing a blank note is not a change.
            if (drawView?.changed == true) {
                if (drawView?.hasContent() == true) {
                    drawView?.let { view ->
                        captureView(
                            view,
                            true
                        ) { result ->
                            hasChanges = true
                            val image = result[0]
                            note.setDrawing64(image.base64)
                            wi.drawData = image.data
                        }
                    }
                } else {
                    if (wi.drawData != null) {
                        wi.drawData = null //erase drawing
                        note.setDrawing64("")
                        hasChanges = true
                    }
                }
            }

            //DrawColor
            val drawColorString = noteEditTools?.subMenuPenColors?.currentColorHEXString ?: "#000000"
            if (wi.penColor != drawColorString) {
                hasChanges = true
                wi.penColor = drawColorString
                note.setPenColor(drawColorString)
                saveLastColor(this, drawColorString, "sd_last_colors_pen")
            }
            // Save Pen Size
            val penSize = drawView?.thickness?.toInt() ?: 8
            if (wi.penSize != penSize) {
                hasChanges = true
                wi.penSize = penSize
                note.setPenSize(penSize)
                val editor = getPrefs(this).edit()
                editor.putInt("last_pen_size", penSize)
                editor.apply()
            }
            //Date Reminder
            val reminderDate = wrenchTools?.reminderValueIfSet
            // Any change to the reminder cancels the old alarm first, so moving the date never
            // leaves two alarms. If scheduling reports failure, the note is saved with no reminder
            // rather than a date that will not fire.
            if (reminderDate != wi.dateReminder) {
                weeItem?.let { cancelReminder(this, it) }
                if (reminderDate != null) {
                    val reqID = weeItem?._id.toString()
                    val noteText = et?.text?.toString()
                    val containerID = weeItem?.dateCreated?.time
                    val alarmTime = scheduleReminder(this, reminderDate, reqID, noteText, containerID)
                    if (alarmTime) {
                        wi.dateReminder = reminderDate
                        note.setMillisReminder(reminderDate.time)
                    } else {
                        wi.dateReminder = null
                        note.setMillisReminder(0)
                    }
                } else {
                    wi.dateReminder = null
                    note.setMillisReminder(0)
                }
                hasChanges = true
            }
            //Note Angle
            val noteTilt = wrenchTools?.rotationAngle ?: 0
            if (wi.angle != noteTilt) {
                hasChanges = true
                wi.angle = noteTilt
                note.setAngle(noteTilt)
            }
            //Note Alpha
            val bgAlpha = wrenchTools?.bgAlpha ?: 100
            if (wi.alpha != bgAlpha) {
                hasChanges = true
                wi.alpha = bgAlpha
                note.setAlpha(bgAlpha)
            }
            // Lock state is derived from a non-empty password. Locking with a password that is
            // blank after trimming changes nothing, so the note stays unlocked.
            val hasPassword = (wi.password ?: "").isNotEmpty()
            val islocked = wrenchTools?.islocked ?: false
            if (hasPassword != islocked) {
                if (islocked) {
                    val pass = wrenchTools?.subMenuLock?.etPassword?.text?.toString()?.trim() ?: ""
                    if (pass.isNotEmpty()) {
                        wi.password = pass
                        note.setPassword(pass)
                        hasChanges = true
                    }
                } else {
                    wi.password = null
                    note.setPassword("")
                    hasChanges = true
                }
            }

            // The note and its container get the same Date instance. Sync runs only when something
            // changed.
            if (hasChanges) {
                val mDate = Date()
                wi.dateModified = mDate
                note.setMillisModified(mDate.time)
                // update modified Date for Parent DB Note
                wi.container?.dateModified = mDate
                realmManager.getRealm()?.z()

                realmManager.syncNote(note, null)
            } else {
                realmManager.getRealm()?.c()
            }

            // Refresh widgets showing this note
            val widgetID = intent.getIntExtra("extra_widget_id", 0)
            // Widgets refresh only after a change and only for a positive id; the default 0 skips
            // the refresh.
            if (widgetID > 0 && hasChanges) {
                // An id below Int.MAX_VALUE refreshes that single widget and returns. Only
                // Int.MAX_VALUE falls through to refresh every widget of the note's container.
                if (widgetID < Int.MAX_VALUE) {
                    updateWidget(widgetID, 0, this, weeItem)
                    return
                }
                updateContainerWidgets(this, weeItem?.container)
            }
        }
    }

    fun saveAndClose() {
        currentFocus?.let {
            //Close soft keyboard before save and close
            hideKeyboard(it, this)
        }
        val editToolsBar = findViewById<View>(R.id.editToolsBar)
        // The tools bar slides down by exactly its own height, which moves it fully off its edge.
        editToolsBar.animate().translationY(editToolsBar.height.toFloat()).setDuration(200).start()

        getPrefs(this).edit {
            // Stored comma-joined, e.g. ["a", "b"] becomes "a,b".
            putString("selected_styles", selectedStyles.joinToString(","))
        }

        saveNote()
        // Set after saving so the onPause that follows finishing does not save again.
        noteSaved = true
        val widgetID = intent.getIntExtra("extra_widget_id", 0)
        // When opened for a widget, the activity is not finished here; only the tools fade out.
        if (widgetID > 0) {
            if (!isFinishing) {
                findViewById<View>(R.id.toolsLayout).animate().alpha(0f).setDuration(300)
                    .withEndAction {
                        findViewById<View>(R.id.toolsLayout).visibility = View.GONE
                    }.start()
            }
        } else {
            if (!isFinishing) {
                val fs = noteEditTools?.selectedTextSize ?: 16
                if (!menuOpen) {
                    // The read-only text view copies the editor's text, color, gravity, typeface
                    // and size before the exit transition.
                    val noteTextView = findViewById<TextView>(R.id.noteTextView)
                    noteTextView.text = et?.text.toString()
                    noteTextView.setTextColor(et?.currentTextColor ?: Color.BLACK)
                    noteTextView.gravity = et?.gravity ?: (Gravity.TOP or Gravity.LEFT)
                    noteTextView.typeface = et?.typeface
                    // The size is applied in sp; 16 is used when the tools view is absent.
                    noteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs.toFloat())
                    et?.visibility = View.GONE
                    noteTextView.visibility = View.VISIBLE
                }
                finishAfterTransition()
            }
        }
    }

    fun setOpenedMenu(openedMenu: View?) {
        this.openedMenu = openedMenu
    }

    fun setPopupEraseDrawing(iEraseDrawing: View?) {
        popupEraseDrawing = iEraseDrawing
    }

    fun setPopupStylesPicker(popupStylesPicker: View?) {
        this.popupStylesPicker = popupStylesPicker
    }

    fun setPopupTrash(popupTrash: View?) {
        this.popupTrash = popupTrash
    }

    fun setOpenedPopup(openedPopup: View?) {
        this.openedPopup = openedPopup
    }

    fun setPopupBG(popupBG: View?) {
        popupBackground = popupBG
    }

    fun toggleMenu(menu: View?) {
        // Menu toggling is ignored while menuOpen is true.
        if (menuOpen) return
        val et_clicked = openedMenu == menu
        // Captured before any visibility change, so the hide callback below receives the view that
        // had focus.
        val hideSoftKeyboard = currentFocus
        // Tapping the menu that is already open only fades the overlay: to 0 if that menu is
        // visible, otherwise to 1. Any other menu closes the previous one and moves the overlay to
        // the offset mapped for the new menu, or 0 if none is mapped.
        if (et_clicked) {
            menuOverlay?.animate()
                ?.alpha(if (menu != null && menu.visibility == View.VISIBLE) 0f else 1f)
                ?.setDuration(500)?.start()
        } else {
            openedMenu?.visibility = View.GONE
            if (menuOverlay?.alpha == 0f) {
                menuOverlay?.translationX = translationByViewMap[menu] ?: 0f
                menuOverlay?.animate()?.alpha(1f)?.setDuration(500)?.start()
            } else {
                menuOverlay?.animate()?.translationX(translationByViewMap[menu] ?: 0f)?.setDuration(500)?.start()
            }
        }
        if (menu != null) toggleVisibility(menu)
        // openedMenu still refers to the previous menu here; it is reassigned at the end.
        val s = openedMenu as? SlidingMenuLayout
        if (s != null && s.visibility == View.GONE) s.onMenuHidden(hideSoftKeyboard)

        // The color palette stays visible only while the background picker is visible.
        if (backgroundPicker?.visibility == View.GONE) {
            if (colorPalette?.visibility == View.VISIBLE) {
                colorPalette?.visibility = View.GONE
            }
        }

        openedMenu = menu
    }

    fun hidePopups() {
        popupBackground?.animate()?.alpha(0f)?.withEndAction {
            popupBackground?.visibility = View.GONE
        }?.setDuration(200)?.start()
        // openedPopup is cleared before animating, so showPopup can reopen the same popup at once.
        // The local keeps a reference for the end action.
        val myPopup = openedPopup
        openedPopup = null
        if (myPopup != null) {
            // animate() returns the view's single animator, so scale and alpha run together, and
            // the last end action hides the popup.
            myPopup.animate().scaleX(0f).setDuration(200).start()
            myPopup.animate().scaleY(0f).setDuration(200).start()
            myPopup.animate().alpha(0f).setDuration(200).withEndAction {
                myPopup.visibility = View.GONE
            }.start()
        }
    }

    fun showPopup(popup: View?) {
        if (popup == null) return
        // Showing the popup that is already open does nothing.
        if (openedPopup != popup) {
            openedPopup = popup
            popupBackground?.visibility = View.VISIBLE
            popupBackground?.animate()?.alpha(1f)?.setDuration(200)?.start()
            //appear popup menu
            openedPopup?.visibility = View.VISIBLE
            openedPopup?.animate()?.scaleX(1f)?.setDuration(200)?.start()
            openedPopup?.animate()?.scaleY(1f)?.setDuration(200)?.start()
            openedPopup?.animate()?.alpha(1f)?.setDuration(200)?.start()
        }
    }
}
