/*
 * Creates a folder, edits an existing folder's name, lock password and colour, or unlocks it, and
 * reports the outcome to the caller through setResult. onCreate reads the item id and the initial
 * menu mode from the intent, then sets up the name, lock and colour menus and the button
 * listeners. Helper listeners and callbacks are built with this activity and an integer selector.
 * The back gesture and the lambda given to the unlock menu both call finishWithResult. That method
 * either returns a new folder's fields as extras, or edits the stored item inside a local realm
 * transaction and pushes a MongoFolder change.
 */
package com.obbelix.widget.stickynotes

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat

import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.views.FolderView
import com.obbelix.widget.stickynotes.views.LockView
import com.obbelix.widget.stickynotes.views.PickerViewColorPalette

import app.listeners.EditFolderCallback
import app.listeners.EditFolderClickListener
import app.listeners.FolderFocusRunnable
import app.listeners.TitleTextWatcher

import app.sync.NoteSyncRepository

import com.obbelix.widget.stickynotes.utils.getHEXString
import com.obbelix.widget.stickynotes.utils.hasPass
import com.obbelix.widget.stickynotes.utils.hideKeyboard
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import com.obbelix.widget.stickynotes.utils.setPassword
import com.obbelix.widget.stickynotes.utils.updateLastUsedColors
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommonIfNeeded

class ActivityEditFolder : AppCompatActivity() {
    companion object {
        const val defaultFlag = 0
    }

    /**
     * Set to true only in the unlock flow, where the initial menu is 2.
     */
    var lockedMode: Boolean = false
    /**
     * Whether the folder shows as locked. In edit mode it changes through setLocked, and the
     * unlock flow forces it to true.
     */
    @JvmField
    var locked: Boolean = false
    /**
     * Initial menu from the intent: 0 opens the name menu, 2 opens unlock, and any other value
     * opens the lock menu. finishWithResult also branches on 2.
     */
    var folderInitMenu: Int = 0
    /**
     * Null when creating a new folder. This null or non-null split decides which save path
     * finishWithResult takes.
     */
    var item: WeeItem? = null
    /**
     * When true, finishWithResult reports extra_trashed_flag instead of saving any edits.
     */
    var trashed: Boolean = false

    val repository: NoteSyncRepository

    /**
     * Reuses NoteSyncRepository.instance, or creates one and stores it there, so later instances
     * of this activity share the same repository.
     */
    init {
        val instance = NoteSyncRepository.instance ?: NoteSyncRepository()
        NoteSyncRepository.instance = instance
        repository = instance
    }

    lateinit var folderView: FolderView
    lateinit var menuColorPicker: PickerViewColorPalette
    lateinit var menuLock: LockView
    lateinit var menuName: View
    lateinit var etFolderName: EditText

    var currentMenu: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Re-apply the light appearance of the status bar
        val barsController = WindowInsetsControllerCompat(window, window.decorView)
        barsController.isAppearanceLightStatusBars = barsController.isAppearanceLightStatusBars

        // Re-apply the light appearance of the navigation bar
        barsController.isAppearanceLightNavigationBars = barsController.isAppearanceLightNavigationBars

        // Set the folder editor layout
        setContentView(R.layout.activity_edit_folder)
        // The callback is registered with this activity as its lifecycle owner. Back therefore
        // always closes through finishWithResult, so a result is always set.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finishWithResult()
        }) // Handle the back button

        // Read the folder item being edited and the initial menu type
        folderInitMenu = intent.getIntExtra("extra_folder_init_menu", 0)
        val itemID = intent.getStringExtra("extra_item_id")
        // A missing id leaves item null, and the rest of the class treats that as creating a new
        // folder.
        itemID?.let {
            item = repository.findItem(it)
        }

        // get contents
        etFolderName = findViewById(R.id.folderNameTextEdit)
        menuName = findViewById(R.id.menuName)
        menuLock = findViewById(R.id.menuLock)
        menuColorPicker = findViewById(R.id.menuColorPicker)
        // The preview's colour is the working colour that the picker starts from and that saving
        // compares against.
        folderView = findViewById<View>(R.id.folderLayout).findViewById(R.id.widgetFolder)

        // Initial menu 0 shows the name menu; any other value (except 2) shows the lock menu
        // Initial menu 2 goes straight to password entry and keeps only the OK button
        if (folderInitMenu != 2) {
            // Posted to the view's queue so setup runs after onCreate returns. The picker starts
            // from the preview's current colour and records recent colours under the key also used
            // when saving.
            menuColorPicker.post { menuColorPicker.setupPickers(folderView.color, "sd_last_colors_folder", EditFolderCallback(this, 0)) }

            currentMenu = if (folderInitMenu == 0) menuName else menuLock
            // The strip is placed for the first menu without animation. Only later switches
            // through showMenu animate.
            animateMenuOffset(false)

            currentMenu?.visibility = View.VISIBLE

            // Focus to Edit
            if (folderInitMenu == 0) {
                etFolderName.requestFocus()
            }

            // Text Changed
            etFolderName.addTextChangedListener(TitleTextWatcher(this, 0))

            // Menu create event
            menuLock.setupForEdit(item, folderInitMenu != 0, EditFolderCallback(this, 1))
            // Lock state starts from whether the item has a non-empty password, so a new folder
            // starts unlocked.
            setLocked(item != null && item!!.password != null && item!!.password != "")
        } else {
            locked = true
            lockedMode = true
            currentMenu = menuLock
            menuLock.visibility = View.VISIBLE
            menuLock.setupForUnlock(this.item) { finishWithResult() }
            val buttons: ViewGroup = findViewById<LinearLayout>(R.id.menuButtons)
            // Every button in menuButtons except OK is made invisible and unclickable. Invisible
            // views still keep their space in the layout.
            var i = 0

            while (i < buttons.childCount) {
                val v = buttons.getChildAt(i)
                if (v == null) {
                    throw IndexOutOfBoundsException()
                }

                if (v.id != R.id.btnOK) {
                    v.visibility = View.INVISIBLE
                    v.isClickable = false
                }

                ++i
            }
        }

        val folderView: FolderView = findViewById<View>(R.id.folderLayout).findViewById<FolderView>(R.id.widgetFolder)
        // Binding is posted so it runs after the views are attached. With a null item, null
        // colour, text and count are passed along with the locked flag set above.
        folderView.post { folderView.bindFolder(item?.bgColor?.parseToColorInt(), item?.text, item?.contents?.size, locked, false) }

        // Button click listeners
        this.findViewById<ImageView>(R.id.btnOK).setOnClickListener(EditFolderClickListener(this, 0))
        this.findViewById<View>(R.id.btnBasic)
            .setOnClickListener(EditFolderClickListener(this, 1))
        this.findViewById<View>(R.id.btnMenuLock)
            .setOnClickListener(EditFolderClickListener(this, 2))
        this.findViewById<View>(R.id.btnColor)
            .setOnClickListener(EditFolderClickListener(this, 3))
        this.findViewById<View>(R.id.btnTrash)
            .setOnClickListener(EditFolderClickListener(this, 4))
        this.findViewById<View>(R.id.btnLock).setOnClickListener(EditFolderClickListener(this, 5))
        val editName: TextView = this.etFolderName
        // The hint shows the current folder name, or the default name for a new folder, which is
        // the same fallback used when a new name is left blank.
        val textHint: String = this.item?.text ?: this.getString(R.string.default_folder_name)

        editName.hint = textHint
    }

    /**
     * Keeps the locked field, the lock menu's status and the lock button icon in step. In edit
     * mode, call this rather than assigning locked directly.
     */
    fun setLocked(anInt: Boolean) {
        this.locked = anInt
        menuLock.setLockStatus(anInt)
        val imageHss: ImageView = this.findViewById(R.id.btnLock)
        val setType = if (locked) R.drawable.ic_folder_locked else R.drawable.p_v_widget_lock
        imageHss.setImageResource(setType)
    }

    /**
     * Shifts the menu strip sideways by a dp offset chosen from currentMenu: +60 for lock, -60 for
     * name, -110 for the colour picker, and otherwise 1 dp. For example, at density 2.75 the
     * colour picker gives -302.5 px. anInt true animates over 500 ms with deceleration, and false
     * jumps there at once.
     */
    fun animateMenuOffset(anInt: Boolean) {
        var offset = resources.displayMetrics.density
        if (currentMenu == menuLock) {
            offset *= 60
        } else if (currentMenu == menuName) {
            offset *= -60
        } else if (currentMenu == menuColorPicker) {
            offset *= -110
        }
        val menuLayout: View = this.findViewById(R.id.menuLayout)
        if (anInt) {
            menuLayout.animate().translationX(offset).setInterpolator(
                DecelerateInterpolator()).setDuration(500L).start()
        } else {
            menuLayout.translationX = offset
        }
    }

    /**
     * Choosing the menu that is already shown does nothing. currentMenu must be updated before
     * animateMenuOffset reads it, and focus runnables are posted 200 ms later, with an extra one
     * for the previously focused view when the colour picker opens.
     */
    fun showMenu(menu: View) {
        if (currentMenu == menu) {
            return
        }
        val focusView = this.currentFocus
        if (menu == menuColorPicker && focusView != null) {
            focusView.postDelayed(FolderFocusRunnable(focusView, this, 0), 200L)
        }
        currentMenu?.visibility = View.GONE
        menu.visibility = View.VISIBLE
        currentMenu = menu
        menu.postDelayed(FolderFocusRunnable(menu, this, 1), 200L)
        animateMenuOffset(true)
    }

    /**
     * Hides the keyboard, slides the bottom panel down by its own height, builds the result intent
     * and finishes. resultCode starts at -1 (Activity.RESULT_OK) and drops to 0 (RESULT_CANCELED)
     * whenever nothing is saved.
     */
    fun finishWithResult() {
        val focusView = this.currentFocus
        if (focusView != null) {
            focusView.hideKeyboard(this)
        }
        val bottomPanel = this.findViewById<View>(R.id.bottomPanel)
        bottomPanel.animate().translationY(bottomPanel.height.toFloat()).setDuration(200L).start()
        val RIntent = Intent()
        val itemId: String? = item?._id?.toHexString()
        // For a new folder the id is null, and the extra is still put, holding null.
        RIntent.putExtra("extra_item_id", itemId)
        var resultCode = -1
        // In unlock mode, a password that does not match the item's gives a cancelled result. The
        // toast is skipped when nothing was typed.
        if (folderInitMenu == 2) {
            val enteredPassword = menuLock.etPassword.text.toString()
            if (item?.password != enteredPassword) {
                if (enteredPassword.length > 0) {
                    Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show()
                }
                resultCode = 0
            }
        } else if (item == null) {
            // New folder
            if (!trashed) {
                var newName = etFolderName.text.toString().trim()
                // A blank name, after trimming, falls back to the default folder name.
                if (newName.length == 0) {
                    newName = getString(R.string.default_folder_name)
                }
                val newPassword = menuLock.etPassword.text.toString().trim()
                var savedPassword: String? = null
                // The password is kept only when both fields match and are non-empty after
                // trimming. Otherwise the extra holds null.
                if (newPassword == menuLock.etRepeat.text.toString().trim() && newPassword.length > 0) {
                    savedPassword = newPassword
                }
                val newColorHEX = folderView.color.getHEXString()
                RIntent.putExtra("extra_new_item_text", newName)
                RIntent.putExtra("extra_new_item_bg", newColorHEX)
                RIntent.putExtra("extra_new_item_pass", savedPassword)
                RIntent.putExtra("extra_new_item_flag", true)
                RIntent.putExtra("extra_is_move_to_folder",
                    intent.getBooleanExtra("extra_is_move_to_folder", false))
                updateLastUsedColors(newColorHEX, "sd_last_colors_folder")
            } else {
                // A new folder that was trashed is never created: the result is cancelled with
                // both flags set.
                RIntent.putExtra("extra_trashed_flag", true)
                RIntent.putExtra("extra_new_item_flag", true)
                resultCode = 0
            }
        } else {
            // Edit an existing folder
            // Work on the local realm is opened before any edit. It ends with a commit when something
            // changed, or a cancel when nothing did.
            val realm = repository.getLocalRealm()
            // With no local realm there is no transaction, and the later commit or cancel is
            // skipped by the safe calls.
            if (realm != null) {
                realm.beginTransaction()
            }
            // The fields set on this record below mirror the edits made to item, keyed by the
            // item's hex id.
            val folder = MongoFolder(item!!._id.toHexString())

            // Trashing reports the flag and counts as no change, so the transaction is cancelled
            // and the result code is 0.
            val changed = if (trashed) {
                RIntent.putExtra("extra_trashed_flag", true)
                false
            } else {
                val title = etFolderName.text.toString().trim()
                var modified = false
                // Save the name
                if (item?.text != title &&
                    title.length > 0) {
                    item?.text = title
                    folder.name = title
                    modified = true
                }

                // Save the lock password (a lock may be added)
                val enteredPassword = this.menuLock.etPassword.text.toString().trim()
                val current = item
                // Adding a lock to a folder without a password needs the same non-empty password
                // typed twice. Otherwise nothing changes.
                if (current != null && !current.hasPass()) {
                    if (enteredPassword.length > 0) {
                        val password = this.menuLock.etRepeat.text.toString().trim()
                        if (enteredPassword == password) {
                            item?.setPassword(enteredPassword)
                            folder.password = enteredPassword
                            Toast.makeText(this, getString(R.string.password_empty), Toast.LENGTH_SHORT).show()
                            modified = true
                        }
                    }
                } else {
                    // For a folder that has a password: both fields empty removes the lock and
                    // stores an empty string. Matching fields save the password only if it differs
                    // from the current one, and mismatched fields change nothing.
                    val password = menuLock.etRepeat.text.toString().trim()
                    if (enteredPassword.isEmpty() && password.isEmpty()) {
                        item?.setPassword(null)
                        folder.password = ""
                        modified = true
                    } else if (enteredPassword == password) {
                        val password = item?.password
                        if (enteredPassword != password) {
                            item?.setPassword(enteredPassword)
                            folder.password = enteredPassword
                            modified = true
                        }
                    }
                }

                // Save the background colour
                val originColor = item?.bgColor?.parseToColorInt("#FFD200")
                val curColor = folderView.color
                // If the stored colour is missing or differs from the preview, the picker's
                // current hex string is saved and recorded as a recent colour.
                if (originColor == null || originColor != curColor){
                    val currentColorHEX = this.menuColorPicker.getCurrentColorHEXString()
                    item?.bgColor = currentColorHEX
                    folder.color = currentColorHEX
                    updateLastUsedColors(currentColorHEX, "sd_last_colors_folder")
                    modified = true
                }
                modified
            }
            // Only when some field changed does the code commit, push the change record and
            // refresh widgets for the item's container. Otherwise it rolls back and returns code
            // 0.
            if (changed) {
                // Commit the transaction and push the change
                repository.getLocalRealm()?.commitTransaction()
                repository.pushChange(null, folder)
                updateWidgetsCommonIfNeeded(item?.container)
            } else {
                repository.getLocalRealm()?.cancelTransaction()
                resultCode = 0
            }
        }

        this.setResult(resultCode, RIntent)
        // finishAfterTransition lets any exit transition play before the activity closes.
        this.finishAfterTransition()
    }
}
