/*
 * Activity that edits one stored note (weeItem) and saves it. onCreate reuses or creates the
 * shared repository and store manager, then observes the local database through an
 * EditActionHandler. saveNote compares each editor view's current value with the stored item and
 * copies only the changed values into both the item and a MongoNote. It does this inside one local
 * transaction, then commits and pushes the note, or cancels if nothing changed. onPause and
 * saveAndClose both call saveNote, with noteSaved stopping a second save, while the menu and popup
 * methods track one opened menu and one opened popup.
 */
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
import androidx.activity.result.contract.ActivityResultContracts

import coil.load

import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.views.DrawView
import com.obbelix.widget.stickynotes.views.NoteEditToolsView
import com.obbelix.widget.stickynotes.views.PickerViewBackground
import com.obbelix.widget.stickynotes.views.PickerViewColorPalette
import com.obbelix.widget.stickynotes.views.PickerViewHolder
import com.obbelix.widget.stickynotes.views.ShareDialogView
import com.obbelix.widget.stickynotes.views.WrenchToolsView

import appcontext.AppContextHolder

import adapters.holders.DecorInfo

import utils.StoreManager
import com.obbelix.widget.stickynotes.utils.cancelPendingNotificationIfNeeded
import com.obbelix.widget.stickynotes.utils.getScreenShot
import com.obbelix.widget.stickynotes.utils.getBGResource
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import com.obbelix.widget.stickynotes.utils.hideKeyboard
import com.obbelix.widget.stickynotes.utils.isLight
import com.obbelix.widget.stickynotes.utils.updateLastUsedColors
import com.obbelix.widget.stickynotes.utils.scheduleNotification
import com.obbelix.widget.stickynotes.utils.getTopperColor
import com.obbelix.widget.stickynotes.utils.toggleVisibility
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommonIfNeeded
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommon
import app.listeners.EditActionHandler
import app.listeners.ImageSaveCallback
import app.listeners.ObserverAdapter
import kotlin.jvm.internal.Ref

import java.util.ArrayList
import java.util.Date

import app.sync.NoteSyncRepository

import app.ui.SlidingMenuLayout

class ActivityEdit : AppCompatActivity() {
    companion object {
        const val DEFAULT_FLAG = 0
    }

    var noteEditText: EditText? = null
    var noteEditTools: NoteEditToolsView? = null
    var wrenchTools: WrenchToolsView? = null
    var shareDialog: ShareDialogView? = null
    var holderPicker: PickerViewHolder? = null
    var backgroundPicker: PickerViewBackground? = null
    var colorPalette: PickerViewColorPalette? = null
    var drawView: DrawView? = null
    var noteCard: CardView? = null
    var stylesToolbar: View? = null
    var backgroundImage: ImageView? = null
    var noteLayout: ConstraintLayout? = null

    var backgroundButton: ImageView? = null
    var holderButton: ImageView? = null
    var textToolsButton: ImageView? = null
    var wrenchButton: ImageView? = null
    var shareButton: ImageView? = null

    /**
     * The note being edited; saveNote does nothing while this is null.
     */
    var weeItem: WeeItem? = null
    lateinit var realmManager: NoteSyncRepository

    /**
     * Set by the image picker result and by clearBackgroundImage; saveNote only inspects the
     * background image view when this is true.
     */
    var backgroundImageChanged = false
    var menuOpen = false
    var menuOverlay: View? = null
    var keyboardShown = false
    /**
     * Set by saveAndClose after it has saved, so the following onPause does not save a second
     * time.
     */
    var noteSaved = false
    /**
     * Its id is compared with the stored holder in saveNote; a differing id is written to the note
     * and to "last_holder".
     */
    var holderStyle = DecorInfo()
    /**
     * Its id is the current background theme, set by applyBackgroundStyle and compared with the
     * stored bgTheme in saveNote.
     */
    val backgroundStyle = DecorInfo()

    var openedMenu: View? = null
    var popupBackground: View? = null
    private var openedPopup: View? = null
    var popupTrash: View? = null
    var popupEraseDrawing: View? = null
    var popupStylesPicker: View? = null

    /**
     * Horizontal offset for menuOverlay per menu view, used by toggleMenu; a menu with no entry
     * moves the overlay to 0.
     */
    val translationByView = mutableMapOf<View?, Float>()
    /**
     * Multiplier from dp-like units to pixels in applyBackgroundStyle; with density 2, a padding
     * of 10 becomes 20 px.
     */
    var density = 1f
    lateinit var storeManager: StoreManager
    /**
     * Joined with commas and stored under "selected_styles" in saveAndClose; for example [1, 3] is
     * stored as "1,3".
     */
    val selectedStyles = ArrayList<Int>()

    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity is started. A null result means nothing was picked and the current image stays.
     */
    val imagePickerLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { result ->
        if (result != null) {
            backgroundImage?.visibility = View.VISIBLE
            backgroundImageChanged = true
            backgroundImage?.load(result)
        }
    }

    /**
     * installSplashScreen is called before super.onCreate, as the splash screen library requires.
     * The observer is tied to this activity's lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The safe cast makes a missing notification service skip the cancelAll call instead of
        // throwing.
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancelAll()
        setContentView(R.layout.activity_edit)
        val statusBarColor = getColor(R.color.colorPrimary)
        // control navigation bar icons color
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars =
            statusBarColor.isLight()
        // Assigned before the repository and store manager are looked up or created.
        AppContextHolder.appContext = applicationContext
        // Reuses the existing shared instance if there is one; otherwise it creates one and stores
        // it, so later activities share the same repository.
        val manager = NoteSyncRepository.instance ?: NoteSyncRepository()
        NoteSyncRepository.instance = manager
        realmManager = manager
        val holder = StoreManager.instance ?: StoreManager()
        StoreManager.instance = holder
        storeManager = holder
        realmManager.getLocalRealmLiveData().observe(this, ObserverAdapter(EditActionHandler(this, 0), 0))
    }

    /**
     * Saves on every pause except after saveAndClose, which sets noteSaved once it has saved.
     */
    override fun onPause() {
        super.onPause()
        if (!noteSaved) {
            saveNote()
        }
    }

    /**
     * Acts only while the image is visible, so a second call, or a call when no image is shown,
     * does not mark the background as changed.
     */
    fun clearBackgroundImage() {
        if (backgroundImage?.visibility == View.VISIBLE) {
            backgroundImageChanged = true
            backgroundImage?.load(null as Drawable?)
            backgroundImage?.visibility = View.GONE
        }
    }

    /**
     * With a user background the card is hidden and all padding is zero. Otherwise theme 1 gets a
     * top padding of 10*density and other themes 25*density. For example, density 3 gives a top
     * padding of 30 px for theme 1 and 75 px for the others, with side and bottom padding of 30
     * px.
     */
    fun applyBackgroundStyle(bgTheme: Int, hasUserBG: Boolean) {
        backgroundStyle.id = bgTheme
        noteCard?.visibility = if (hasUserBG) View.INVISIBLE else View.VISIBLE

        val topPadding = if (hasUserBG) 0 else (if (bgTheme == 1) 10 * density else 25 * density).toInt()
        val padding = if (hasUserBG) 0 else (10 * density).toInt()

        noteLayout?.setPadding(0, topPadding, 0, 0)
        noteEditText?.setPadding(padding, 0, padding, padding)
        findViewById<TextView>(R.id.noteTextView).setPadding(padding, 0, padding, padding)
        val bgRes = bgTheme.getBGResource()
        noteLayout?.setBackgroundResource(bgRes)
        findViewById<ImageView>(R.id.backgroundPatternImage).setBackgroundResource(bgRes)
    }

    /**
     * Colors the card and tints its first child with the topper color. Picking a color resets a
     * non-zero background style to 0; if the style is already 0, any user background image is
     * removed instead.
     */
    fun applyNoteColor(colorInt: Int) {
        noteCard?.setCardBackgroundColor(colorInt)
        noteCard?.children?.first()?.setBackgroundColor(colorInt.getTopperColor(false))

        if (backgroundStyle.id != 0) {
            applyBackgroundStyle(0, false)
        } else {
            clearBackgroundImage()
        }
    }

    /**
     * A null bitmap produces an empty list. The share flag chooses shareNotes (true) or
     * shareImages (false).
     */
    fun shareBitmap(bitmap: Bitmap?, share: Boolean) {
        val bitmapsL = ArrayList<Bitmap>()
        if (bitmap != null) {
            bitmapsL.add(bitmap)
        }
        if (share) {
            shareDialog?.shareNotes(bitmapsL)
        } else {
            shareDialog?.shareImages(bitmapsL)
        }
    }

    /**
     * The MongoNote starts with only the item's id, and each block below fills in a field only
     * when that value differs from the stored item. Most blocks also store the new value under a
     * "last_*" shared-preferences key.
     */
    fun saveNote() {
        var hasChanges = false
        weeItem?.let { wi ->
            val note = MongoNote(wi._id.toString())
            val db = realmManager.getLocalRealm()
            // Every write to wi below happens inside this transaction; the end of the method
            // either commits it or cancels it.
            db?.beginTransaction()
            //Text Note
            val s = noteEditText?.text?.toString()
            // A null editor text differs from any non-null stored text and is stored as an empty
            // string.
            if (s != wi.text) {
                hasChanges = true
                wi.text = s ?: ""
                note.text = s ?: ""
            }

            // Falls back to "#FFD200" when there is no palette, so a missing palette still counts
            // as a change if the stored color differs.
            val bgColorString = colorPalette?.getCurrentColorHEXString() ?: "#FFD200"
            if (bgColorString != wi.bgColor) {
                hasChanges = true
                wi.bgColor = bgColorString
                note.color = bgColorString
                //Save Last Used Color
                updateLastUsedColors(bgColorString, "sd_last_colors")
            }

            if (wi.bgTheme != backgroundStyle.id) {
                hasChanges = true
                wi.bgTheme = backgroundStyle.id
                note.bgTheme = backgroundStyle.id
                // A background style with id 1 is saved on the note but not kept as the last used
                // style.
                if (backgroundStyle.id != 1) {
                    val editor = getSharedPrefsV6().edit()
                    editor.putInt("last_bg_style", backgroundStyle.id)
                    editor.apply()
                }
            }

            if (wi.holder != holderStyle.id) {
                hasChanges = true
                wi.holder = holderStyle.id
                note.holder = holderStyle.id
                val editor = getSharedPrefsV6().edit()
                editor.putInt("last_holder", holderStyle.id)
                editor.apply()
            }

            val fontDecor = noteEditTools?.fontDecor
            // When noteEditTools or its fontDecor is null, the stored value is compared against
            // null, and the font saved is 0.
            if (wi.font != fontDecor?.id) {
                hasChanges = true
                wi.font = fontDecor?.id ?: 0
                note.font = fontDecor?.id ?: 0
                val editor = getSharedPrefsV6().edit()
                editor.putInt("last_font", fontDecor?.id ?: 0)
                editor.apply()
            }

            if (wi.fontStyle != noteEditTools?.selectedFontStyle) {
                hasChanges = true
                wi.fontStyle = noteEditTools?.selectedFontStyle ?: 0
                note.fontStyle = noteEditTools?.selectedFontStyle ?: 0
                val editor = getSharedPrefsV6().edit()
                editor.putInt("last_text_style", noteEditTools?.selectedFontStyle ?: 0)
                editor.apply()
            }

            // No drawable means the image was removed, so the stored image data and the
            // user-background flag are cleared.
            if (backgroundImageChanged) {
                val backgroundImageView = findViewById<ImageView>(R.id.edit_background_image)
                if (backgroundImageView.drawable == null) {
                    wi.bgImageData = null
                    wi.hasUserBG = false
                    note.bgImage64 = ""
                    hasChanges = true
                } else {
                    // hasChanges is set once the callback has stored the image.
                    val captured = Ref.BooleanRef()
                    // captured is read as soon as getScreenShot returns, so only a callback that
                    // finishes inside that call marks the note as changed.
                    backgroundImageView.getScreenShot(false, ImageSaveCallback(this, captured, note))
                    if (captured.element) hasChanges = true
                }
            }

            // Falls back to black when there is no font color submenu.
            val colorString = noteEditTools?.subMenuFontColors?.getCurrentColorHEXString() ?: "#000000"
            if (wi.textColor != colorString) {
                hasChanges = true
                wi.textColor = colorString
                note.textColor = colorString
                //Save Last Used Color for Text
                updateLastUsedColors(colorString, "sd_last_colors_text")
            }

            val textAlign = noteEditTools?.getSelectedTextAlign() ?: 0
            if (wi.textAlign != textAlign) {
                hasChanges = true
                wi.textAlign = textAlign
                note.textAlign = textAlign
                val editor = getSharedPrefsV6().edit()
                editor.putInt("last_text_align", textAlign)
                editor.apply()
            }

            val textSize = noteEditTools?.getSelectedTextSize() ?: 16
            if (wi.textSize != textSize) {
                hasChanges = true
                wi.textSize = textSize
                note.textSize = textSize
                val editor = getSharedPrefsV6().edit()
                editor.putInt("last_text_size", textSize)
                editor.apply()
            }

            //Last used tool
            val selectedTool = noteEditTools?.selectedTool ?: 0
            if (wi.lastUsedTool != selectedTool) {
                hasChanges = true
                wi.lastUsedTool = selectedTool
                note.lastUsedTool = selectedTool
                val editor = getSharedPrefsV6().edit()
                editor.putInt("last_used_tool", selectedTool)
                editor.apply()
            }

            // Only a drawing changed in this session is considered. A non-empty drawing is
            // captured through a callback; an emptied drawing erases stored data only if some
            // existed.
            if (drawView?.changed == true) {
                if (drawView?.hasContent() == true) {
                    drawView?.let { view ->
                        val captured = Ref.BooleanRef()
                        view.getScreenShot(true, ImageSaveCallback(this, note, captured))
                        if (captured.element) hasChanges = true
                    }
                } else {
                    if (wi.drawData != null) {
                        wi.drawData = null //erase drawing
                        note.drawing64 = ""
                        hasChanges = true
                    }
                }
            }

            //DrawColor
            val drawColorString = noteEditTools?.subMenuPenColors?.getCurrentColorHEXString() ?: "#000000"
            if (wi.penColor != drawColorString) {
                hasChanges = true
                wi.penColor = drawColorString
                note.penColor = drawColorString
                updateLastUsedColors(drawColorString, "sd_last_colors_pen")
            }
            // Save Pen Size
            val penSize = drawView?.thickness?.toInt() ?: 8
            if (wi.penSize != penSize) {
                hasChanges = true
                wi.penSize = penSize
                note.penSize = penSize
                val editor = getSharedPrefsV6().edit()
                editor.putInt("last_pen_size", penSize)
                editor.apply()
            }
            //Date Reminder
            val reminderDate = wrenchTools?.getReminderValueIfSet()
            // Any change in the reminder first cancels the item's pending notification. A new date
            // is kept only if scheduleNotification returns true; otherwise the reminder is cleared
            // and its millis set to 0. Even a failed scheduling counts as a change.
            if (reminderDate != wi.dateReminder) {
                weeItem?.let { it.cancelPendingNotificationIfNeeded(this) }
                if (reminderDate != null) {
                    val itemId = weeItem?._id.toString()
                    val noteText = noteEditText?.text?.toString()
                    val creationMillis = weeItem?.dateCreated?.time
                    val scheduled = scheduleNotification(reminderDate, itemId, noteText, creationMillis)
                    if (scheduled) {
                        wi.dateReminder = reminderDate
                        note.millisReminder = reminderDate.time
                    } else {
                        wi.dateReminder = null
                        note.millisReminder = 0
                    }
                } else {
                    wi.dateReminder = null
                    note.millisReminder = 0
                }
                hasChanges = true
            }
            //Note Angle
            val noteTilt = wrenchTools?.rotationAngle ?: 0
            if (wi.angle != noteTilt) {
                hasChanges = true
                wi.angle = noteTilt
                note.angle = noteTilt
            }
            //Note Alpha
            val bgAlpha = wrenchTools?.bgAlpha ?: 100
            if (wi.alpha != bgAlpha) {
                hasChanges = true
                wi.alpha = bgAlpha
                note.alpha = bgAlpha
            }
            // A password counts as set when it is non-empty. Locking with a blank typed password
            // (after trimming) changes nothing, while unlocking stores null on the item and an
            // empty string on the note.
            val hasPassword = (wi.password ?: "").isNotEmpty()
            val islocked = wrenchTools?.islocked ?: false
            if (hasPassword != islocked) {
                if (islocked) {
                    val pass = wrenchTools?.subMenuLock?.etPassword?.text?.toString()?.trim() ?: ""
                    if (pass.isNotEmpty()) {
                        wi.password = pass
                        note.password = pass
                        hasChanges = true
                    }
                } else {
                    wi.password = null
                    note.password = ""
                    hasChanges = true
                }
            }

            // One timestamp is written to the item, the note and the item's container. The note is
            // pushed only after the local commit succeeds.
            if (hasChanges) {
                val mDate = Date()
                wi.dateModified = mDate
                note.millisModified = mDate.time
                // update modified Date for Parent DB Note
                wi.container?.dateModified = mDate
                realmManager.getLocalRealm()?.commitTransaction()

                realmManager.pushChange(note, null)
            } else {
                realmManager.getLocalRealm()?.cancelTransaction()
            }

            // Refresh widgets showing this note
            val widgetID = intent.getIntExtra("extra_widget_id", 0)
            if (widgetID > 0 && hasChanges) {
                if (widgetID < Int.MAX_VALUE) {
                    updateWidgetsCommon(widgetID, weeItem, 0)
                    return
                }
                updateWidgetsCommonIfNeeded(weeItem?.container)
            }
        }
    }

    /**
     * Order matters: the keyboard is hidden and the tools bar slides down by its own height over
     * 200 ms, then the styles and the note are saved. noteSaved is set before any finish, so
     * onPause will not save again.
     */
    fun saveAndClose() {
        currentFocus?.let {
            //Close soft keyboard before save and close
            it.hideKeyboard(this)
        }
        val editToolsBar = findViewById<View>(R.id.editToolsBar)
        editToolsBar.animate().translationY(editToolsBar.height.toFloat()).setDuration(200).start()

        getSharedPrefsV6().edit {
            putString("selected_styles", selectedStyles.joinToString(","))
        }

        saveNote()
        noteSaved = true
        val widgetID = intent.getIntExtra("extra_widget_id", 0)
        // When opened from a widget, the activity stays open and only the tools fade out over 300
        // ms and then become GONE.
        if (widgetID > 0) {
            if (!isFinishing) {
                findViewById<View>(R.id.toolsLayout).animate().alpha(0f).setDuration(300)
                    .withEndAction {
                        findViewById<View>(R.id.toolsLayout).visibility = View.GONE
                    }.start()
            }
        } else {
            if (!isFinishing) {
                // Unless a menu is open, the edit text's content, color, gravity, typeface and
                // size are copied to the read-only text view and swapped in before the transition
                // finish. The size falls back to 16 sp.
                val fs = noteEditTools?.getSelectedTextSize() ?: 16
                if (!menuOpen) {
                    val noteTextView = findViewById<TextView>(R.id.noteTextView)
                    noteTextView.text = noteEditText?.text.toString()
                    noteTextView.setTextColor(noteEditText?.currentTextColor ?: Color.BLACK)
                    noteTextView.gravity = noteEditText?.gravity ?: (Gravity.TOP or Gravity.LEFT)
                    noteTextView.typeface = noteEditText?.typeface
                    noteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs.toFloat())
                    noteEditText?.visibility = View.GONE
                    noteTextView.visibility = View.VISIBLE
                }
                finishAfterTransition()
            }
        }
    }

    /**
     * showPopup compares against this reference, so setting it to a view makes later showPopup
     * calls for that view do nothing.
     */
    fun setOpenedPopup(openedPopup: View?) {
        this.openedPopup = openedPopup
    }

    fun setPopupBG(popupBG: View?) {
        popupBackground = popupBG
    }

    /**
     * Does nothing while menuOpen is true. Tapping the same menu fades the overlay out if the menu
     * is visible, or in if it is not. A different menu hides the previous one and either fades the
     * overlay in at that menu's offset or slides it there over 500 ms.
     */
    fun toggleMenu(menu: View?) {
        if (menuOpen) return
        val sameMenu = openedMenu == menu
        // Focus is captured before any visibility changes so it can be passed to onMenuSelected.
        val focusedView = currentFocus
        if (sameMenu) {
            menuOverlay?.animate()
                ?.alpha(if (menu != null && menu.visibility == View.VISIBLE) 0f else 1f)
                ?.setDuration(500)?.start()
        } else {
            openedMenu?.visibility = View.GONE
            if (menuOverlay?.alpha == 0f) {
                menuOverlay?.translationX = translationByView[menu] ?: 0f
                menuOverlay?.animate()?.alpha(1f)?.setDuration(500)?.start()
            } else {
                menuOverlay?.animate()?.translationX(translationByView[menu] ?: 0f)?.setDuration(500)?.start()
            }
        }
        if (menu != null) menu.toggleVisibility()
        // openedMenu is still the previous menu here. For example, closing the same sliding menu
        // twice in a row makes it GONE, so its onMenuSelected runs.
        val previousMenu = openedMenu as? SlidingMenuLayout
        if (previousMenu != null && previousMenu.visibility == View.GONE) previousMenu.onMenuSelected(focusedView)

        // The color palette is hidden whenever the background picker is not showing.
        if (backgroundPicker?.visibility == View.GONE) {
            if (colorPalette?.visibility == View.VISIBLE) {
                colorPalette?.visibility = View.GONE
            }
        }

        // Recorded even when the toggle just closed this menu, so the next call with it counts as
        // the same menu.
        openedMenu = menu
    }

    /**
     * openedPopup is cleared right away, so showPopup for the same view works again while the fade
     * is still running. The popup and backdrop shrink or fade over 200 ms and become GONE when
     * their animations end.
     */
    fun hidePopups() {
        popupBackground?.animate()?.alpha(0f)?.withEndAction {
            popupBackground?.visibility = View.GONE
        }?.setDuration(200)?.start()
        val myPopup = openedPopup
        openedPopup = null
        if (myPopup != null) {
            myPopup.animate().scaleX(0f).setDuration(200).start()
            myPopup.animate().scaleY(0f).setDuration(200).start()
            myPopup.animate().alpha(0f).setDuration(200).withEndAction {
                myPopup.visibility = View.GONE
            }.start()
        }
    }

    /**
     * A null popup, or the popup already tracked as open, is ignored. Otherwise it becomes the
     * tracked popup and, together with the backdrop, is made visible and animated to full scale
     * and alpha over 200 ms.
     */
    fun showPopup(popup: View?) {
        if (popup == null) return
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
