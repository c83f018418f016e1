/*
 * Runs the main notes screen. It swaps NotesFragment instances into the fragment container for the
 * root list, folders and special lists. It slides the main and gear menus, fades dialogs in and
 * out over a shared backdrop, and recolors the bars and icons to match the chosen background.
 * Settings such as sort option, layout direction, grid size and background color are kept in
 * sharedPrefs and read back through prefs() each time; note data comes from the NoteSyncRepository
 * held in realmManager. onCreate must run before any other method, because it binds every lateinit
 * view, opens sharedPrefs and sets up the shared repository and StoreManager. Selection mode, the
 * touch mask and transitionInProgress together decide which taps and navigations are accepted
 * while animations run.
 */
package com.obbelix.widget.stickynotes

import android.app.ActivityOptions
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.gms.ads.AdView
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.views.PickerViewColorPalette
import com.obbelix.widget.stickynotes.views.ShareDialogView

import app.sync.NoteSyncRepository

import appcontext.AppContextHolder

import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults

import app.listeners.ActionClickListener
import app.listeners.CardDragListener
import app.listeners.MainActivityRunnable
import app.listeners.MainDragListener
import app.listeners.MenuActionHandler
import app.listeners.MenuClickListener
import app.listeners.NotesFragment
import app.listeners.FolderPickerLoadCallback
import app.listeners.ObserverAdapter
import app.listeners.SelectionActionListener
import app.listeners.SlideDragListener
import app.listeners.TransitionEndAction

import com.obbelix.widget.stickynotes.utils.getIntColor
import com.obbelix.widget.stickynotes.utils.hasPass
import com.obbelix.widget.stickynotes.utils.hideKeyboard
import com.obbelix.widget.stickynotes.utils.isLight
import com.obbelix.widget.stickynotes.utils.loadAds
import com.obbelix.widget.stickynotes.utils.setSystemBarsTransparent
import com.obbelix.widget.stickynotes.utils.toColorStateList
import com.obbelix.widget.stickynotes.utils.updateLastUsedColors

import main.ItemDialogClickListener
import main.MainBackPressedCallback
import main.MainClickListener
import main.MainResultListener

import utils.StoreManager

/**
 * Main screen that hosts the NotesFragment list and the menus, dialogs and top bars around it. It
 * reads and writes its settings through sharedPrefs, and its data through the shared NoteSyncRepository
 * instance.
 */
class ActivityMain : AppCompatActivity() {
    lateinit var dialogAbout: View
    lateinit var dialogDeleteConfirm: View
    lateinit var dialogFolderPicker: View
    lateinit var btnMenuToggle: ImageView
    lateinit var touchMask: View
    /**
     * Created in onCreate as a MainBackPressedCallback. setSelectionMode, showDialog and openList
     * each re-enable it when it is off, so that Back is handled here while a list, dialog or
     * selection is open.
     */
    var onBackPressedCallback: OnBackPressedCallback? = null
    /**
     * Screen density set in onCreate and used to turn dp values into pixels; for example, the 240
     * dp menu offset in hideMainMenu becomes 480 px at density 2.0.
     */
    var density: Float = 1.0f
    /**
     * The dialog most recently passed to showDialog. hideDialog fades this view out and compares
     * it with cvDialogBGColor to decide whether to record a recent color. hideDialog does not
     * reset it.
     */
    var currentDialog: View? = null
    /** The search field's TextWatcher, added once (NotesFragment, list type 3). */
    var searchWatcher: TextWatcher? = null
    /**
     * Backing store for prefs(), opened in onCreate. The keys used here are key_sort_option,
     * key_layout_direction, key_grid_size, key_show_folder_contents, key_app_bg_color and
     * key_new_item_action, and each is read with its own default.
     */
    lateinit var sharedPrefs: SharedPreferences
    /**
     * Set once in onCreate from NoteSyncRepository.instance and read only through
     * getRealmManager(). A call made before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var realmManager: NoteSyncRepository
    lateinit var storeManager: StoreManager
    var rootItems: RealmResults<WeeItem>? = null
    var currentItems: RealmResults<WeeItem>? = null
    /**
     * Status bar height in pixels. setSelectionMode subtracts it from the selection bar's margin
     * and adds it to the root list's top padding.
     */
    var statusBarHeight: Int = 0
    /**
     * Set to true by blockTouchesTemporarily. While it is true, openFolderEditor returns early
     * unless ignoreTransition is passed, and onItemClick will not open a note.
     */
    var transitionInProgress: Boolean = false
    /**
     * Subtitle views inside the sort row and the layout-direction row, bound in onCreate. They are
     * null until then, so updateSortLabel and updateSubtitle do nothing if called earlier.
     */
    var tvSortSubtitle: TextView? = null
    var tvLayoutSubtitle: TextView? = null
    lateinit var cvMenuMain: CardView
    lateinit var cvMenuGear: CardView
    lateinit var clTopMenuFolder: ConstraintLayout
    lateinit var clTopMenuSelection: ConstraintLayout
    lateinit var tvTopMenuFolderName: TextView
    lateinit var ivFolderLockButton: ImageView
    lateinit var clDialogBackground: ConstraintLayout
    lateinit var dialogShare: ShareDialogView
    lateinit var cvDialogMove: CardView
    lateinit var cvDialogBGColor: CardView
    lateinit var appBGColorPicker: PickerViewColorPalette
    lateinit var btnSelectionShare: View
    lateinit var btnFolderHome: View
    lateinit var btnFolderEdit: View
    lateinit var dialogOkCancel: View
    /**
     * Keyed by the folder of the list being left, with null for the root list. The value is
     * "firstVisiblePosition,offsetPx", for example "12,-40". openList writes it only when leaving
     * a list of mode 0, and writing the same key again replaces the old value.
     */
    val scrollPositions = LinkedHashMap<WeeItem?, String>()
    /**
     * Both launchers are registered as field initializers, because AndroidX requires
     * registerForActivityResult to be called before the activity reaches STARTED. Results go to
     * MainResultListener with code 1 here and code 2 below; openFolderEditor chooses between them
     * by initMenu.
     */
    val editFolderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainResultListener(this, 1))
    val unlockFolderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainResultListener(this, 2))

    /**
     * Turns selection mode on or off for the current list's adapter, and slides the selection bar
     * into or out of view by changing its bottom margin.
     */
    fun setSelectionMode(enabled: Boolean) {
        val fragment = getCurrentFragment()
        // Returns at once when the adapter is already in the requested state. When there is no
        // fragment the check is skipped, and only the bar layout below changes.
        if (fragment != null && (fragment.adapter?.selectionMode ?: false) == enabled) return
        fragment?.adapter?.let { adapter ->
            adapter.selectionMode = enabled
            val selected = adapter.selectedItems
            if (enabled) {
                // When selection starts, the item being dragged becomes the first selected item.
                // The count shown is the folder's content size for a folder, 1 for a note, and 0
                // when nothing is being dragged; a folder holding 4 items shows 4.
                val item = adapter.getDragItem()
                val count = if (item != null) {
                    selected.add(item)
                    if (item.isFolder) item.contents.size else 1
                } else {
                    0
                }
                (adapter.mContext as? ActivityMain)?.setSelectedCount(count)
            } else {
                // Before the set is cleared, this collects the rows that must be redrawn. An item
                // still in dataSet uses its own index. A valid item that is not in dataSet uses
                // the index of its container, so the folder row that holds it is redrawn.
                val positions = ArrayList<Int>()
                for (item in selected) {
                    if (adapter.dataSet.contains(item)) {
                        positions.add(adapter.dataSet.indexOf(item))
                        continue
                    }
                    if (item.isValid) {
                        positions.add(adapter.dataSet.indexOf(item.container))
                    }
                }
                // Cleared only after the loop above, because the loop reads the set.
                selected.clear()
                for (position in positions) {
                    adapter.notifyItemChanged(position)
                }
            }
        }

        // A bottom margin of 0 marks the bar as hidden. Entering selection sets a negative margin;
        // leaving sets 0 again.
        val params = clTopMenuSelection.layoutParams as ConstraintLayout.LayoutParams
        if (enabled) {
            if (params.bottomMargin == 0) {
                // Worked example at density 2 with statusBarHeight 48: -100 - 48 = -148 px. With
                // ads shown, a further 132 px is taken off, giving -280 px.
                val margin = (-50 * density - statusBarHeight).toInt()
                params.bottomMargin = if (shouldShowAds()) margin - (66 * density).toInt() else margin
                // The list's top padding is cleared, because the container is re-anchored below
                // the selection bar on the next line and no longer sits under the status bar.
                getCurrentFragment()?.recyclerView?.let {
                    it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom)
                }
                (findViewById<View>(R.id.fragmentContainerView).layoutParams as ConstraintLayout.LayoutParams).topToBottom = R.id.selectionConstraintLayout
                // The delayed transition must begin before the new layoutParams are set, so that
                // ChangeBounds records the old bounds and animates the move.
                TransitionManager.beginDelayedTransition(clTopMenuSelection.parent as ViewGroup, ChangeBounds())
                clTopMenuSelection.layoutParams = params
                onBackPressedCallback?.let { if (!it.isEnabled) it.isEnabled = true }
            }
        } else {
            // The bar is already hidden, so the method ends here. This also skips the mode-1 step
            // at the end.
            if (params.bottomMargin == 0) return
            // hideMainMenu returns early while the adapter is in selection mode, but the adapter
            // was already switched off above, so the menu slides away.
            hideMainMenu()
            val current = getCurrentFragment()
            // Only the root list (weeItem null) keeps top padding: the status bar height, plus 66
            // dp for the ad banner when ads are shown. At density 2 with a 48 px bar this gives 48
            // + 132 = 180 px. Folder lists get 0.
            val topPadding = if (current?.weeItem == null) {
                var padding = statusBarHeight
                if (shouldShowAds()) {
                    padding += (66 * resources.displayMetrics.density).toInt()
                }
                padding
            } else {
                0
            }
            current?.recyclerView?.let {
                it.setPadding(it.paddingLeft, topPadding, it.paddingRight, it.paddingBottom)
            }
            (findViewById<View>(R.id.fragmentContainerView).layoutParams as ConstraintLayout.LayoutParams).topToBottom = R.id.folderConstraintTopLayout
            params.bottomMargin = 0
            TransitionManager.beginDelayedTransition(clTopMenuSelection.parent as ViewGroup, ChangeBounds())
            clTopMenuSelection.layoutParams = params
        }
        // This step runs only when the bar was actually showing. For list mode 1, share is turned
        // back on and deleteIcon is clicked in code, which runs that button's MainClickListener
        // (code 18).
        if (!enabled && fragment != null && fragment.mode == 1) {
            setShareEnabled(true)
            findViewById<View>(R.id.deleteIcon).performClick()
        }
    }

    /**
     * Starts ActivityEditFolder with the folder id as a hex string (null when there is no item),
     * the menu to open and the move flag. The touch mask goes up first and blocks input for 500
     * ms.
     */
    fun openFolderEditor(item: WeeItem?, initMenu: Int, isMoveToFolder: Boolean = false, ignoreTransition: Boolean = false) {
        if (transitionInProgress && !ignoreTransition) return
        setTouchMaskVisible(false)
        hideMainMenu()
        val intent = Intent(this, ActivityEditFolder::class.java)
        intent.putExtra("extra_folder_init_menu", initMenu)
        intent.putExtra("extra_item_id", item?._id?.toHexString())
        intent.putExtra("extra_is_move_to_folder", isMoveToFolder)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this)
        // initMenu 2 uses unlockFolderLauncher, so its result reaches MainResultListener with code
        // 2. Every other value goes through editFolderLauncher with code 1.
        if (initMenu == 2) {
            unlockFolderLauncher.launch(intent, options)
            return
        }
        editFolderLauncher.launch(intent, options)
    }

    /**
     * Recolors the screen for an ARGB background color. Icons and texts in both top bars become
     * black on a light color and white on a dark one, and the fragment, root view, bars and intro
     * card take the background itself.
     */
    fun applyTheme(bgColor: Int) {
        getCurrentFragment()?.applyBackground(bgColor)
        setSystemBarsTransparent()
        val isLight = bgColor.isLight()
        val iconColor = if (isLight) Color.BLACK else Color.WHITE

        for (child in clTopMenuFolder.children) {
            // Children without an id are skipped, as are the cancel view, the intro card and
            // (below) the cancel-selection icon, so these keep their own colors.
            if (child.id != View.NO_ID && child.id != R.id.grayCLCancelView && child.id != R.id.folderIntroCardView) {
                if (child is ImageView) {
                    child.imageTintList = ColorStateList.valueOf(iconColor)
                } else if (child is TextView) {
                    child.setTextColor(iconColor)
                }
            }
        }
        for (child in clTopMenuSelection.children) {
            if (child.id != View.NO_ID && child.id != R.id.cancelSelectionModeIcon) {
                if (child is ImageView) {
                    child.imageTintList = ColorStateList.valueOf(iconColor)
                } else if (child is TextView) {
                    child.setTextColor(iconColor)
                }
            }
        }

        // The window's own insets controller is used on every API level.
        val statusBarWindow: Window? = window
        // setSystemBarsAppearance(appearance, mask) changes only the bits in mask. Passing 0 with
        // APPEARANCE_LIGHT_STATUS_BARS therefore clears only the light-status flag. The legacy
        // decor flag is set to match.
        val statusBarInsets = window.insetsController as WindowInsetsController
        if (isLight) {
            if (statusBarWindow != null) {
                val decor = statusBarWindow.decorView
                decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            statusBarInsets.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            if (statusBarWindow != null) {
                val decor = statusBarWindow.decorView
                decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            statusBarInsets.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }

        // The same two-part update as above, this time for the navigation bar, using its own
        // legacy flag and appearance bit.
        val navigationBarWindow: Window? = window
        val navigationBarInsets = window.insetsController as WindowInsetsController
        if (isLight) {
            if (navigationBarWindow != null) {
                val decor = navigationBarWindow.decorView
                decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            navigationBarInsets.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else {
            if (navigationBarWindow != null) {
                val decor = navigationBarWindow.decorView
                decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
            navigationBarInsets.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        }

        // The background color is painted on every surface behind the bars, so the top bars blend
        // with the list.
        val colorList = ColorStateList.valueOf(bgColor)
        findViewById<ImageView>(R.id.mainBackgroundTint).imageTintList = colorList
        findViewById<View>(R.id.main).setBackgroundColor(bgColor)
        findViewById<CardView>(R.id.folderIntroCardView).setCardBackgroundColor(colorList)
        clTopMenuFolder.setBackgroundColor(bgColor)
        clTopMenuSelection.setBackgroundColor(bgColor)
    }

    /**
     * Alpha is 0 while disabled, so the home and edit buttons vanish as well as ignoring taps.
     */
    fun updateFolderButtons(currentList: Int, isEnabled: Boolean) {
        val alpha = if (isEnabled) 1f else 0f
        btnFolderHome.isEnabled = isEnabled
        btnFolderHome.alpha = alpha
        btnFolderEdit.isEnabled = isEnabled
        btnFolderEdit.alpha = alpha

        if (!isEnabled) {
            // Only list type 3 shows the intro card when the buttons are disabled. It starts from
            // alpha 0 and fades in over 200 ms.
            if (currentList == 3) {
                val cvIntro = findViewById<View>(R.id.folderIntroCardView)
                cvIntro.visibility = View.VISIBLE
                cvIntro.alpha = 0f
                cvIntro.animate().alpha(1f).setDuration(200).start()
            }
        } else {
            val cvIntro = findViewById<View>(R.id.folderIntroCardView)
            // The card is faded out over 300 ms and set to GONE when the animation ends. It is
            // skipped when already GONE, so repeated enables do not restart the fade.
            if (cvIntro.visibility != View.GONE) {
                cvIntro.animate().alpha(0f).setDuration(300).withEndAction { cvIntro.visibility = View.GONE }.start()
            }
        }
    }

    /**
     * Writes the subtitle of the account row. onCreate passes the user's email here, and null
     * falls back to the app name.
     */
    fun setTitleText(title: String?) {
        findViewById<View>(R.id.exitLayoutMenuSettings).findViewById<TextView>(R.id.itemsDisplaySubtitle).text = title ?: getString(R.string.app_name)
    }

    /**
     * The first argument is a layout direction: setLayoutDirection and onCreate both pass one. 0
     * selects the vertical label and any other value the horizontal one. The result is joined with
     * " | " to the folder-contents label.
     */
    fun updateSubtitle(listType: Int, isShowingContents: Boolean) {
        tvLayoutSubtitle?.text = buildString {
            append(if (listType == 0) getString(R.string.str_alert_dialog_layout_direction_vertical) else getString(R.string.str_alert_dialog_layout_direction_horizontal))
            append(" | ")
            append(if (isShowingContents) getString(R.string.str_details_dialog_show_folders_contents_title) else getString(R.string.str_details_dialog_show_folders_title))
        }
    }

    fun updateFolderHeader(listType: Int, currentFolder: WeeItem?) {
        // A null folder clears the name.
        tvTopMenuFolderName.text = currentFolder?.text

        // List types 2 and 3 show fixed icons. Other lists show a lock state that depends on
        // whether the folder has a password, and an unlocked look when there is no folder.
        val lockIconRes = when (listType) {
            2 -> R.drawable.baseline_shuffle_24
            3 -> R.drawable.baseline_star_halve_24
            else -> if (currentFolder != null && !currentFolder.hasPass()) R.drawable.ic_baseline_lock_24 else R.drawable.baseline_lock_open_24
        }
        ivFolderLockButton.setImageResource(lockIconRes)

        // The cancel view is tinted with the folder's bgColor. A null folder or color gives a null
        // tint list, which removes the tint.
        clTopMenuFolder.findViewById<View>(R.id.grayCLCancelView).backgroundTintList = currentFolder?.bgColor?.toColorStateList()
    }

    fun setShareEnabled(isEnabled: Boolean) {
        // Alpha 0 hides the share button while it is disabled.
        val alpha = if (isEnabled) 1f else 0f
        btnSelectionShare.isEnabled = isEnabled
        btnSelectionShare.alpha = alpha
    }

    fun updateSortLabel(sortingOption: Int) {
        // Options 1 to 6 have their own labels. 0 and any unknown value fall back to the manual
        // label.
        tvSortSubtitle?.text = when (sortingOption) {
            1 -> getString(R.string.sort_mode_created_newest)
            2 -> getString(R.string.sort_mode_created_oldest)
            3 -> getString(R.string.sort_mode_modified_newest)
            4 -> getString(R.string.sort_mode_modified_oldest)
            5 -> getString(R.string.sort_mode_colour)
            6 -> getString(R.string.sort_mode_holder)
            else -> getString(R.string.sort_mode_manual)
        }
    }

    // Passing false expands the gear menu when it is hidden; otherwise it collapses.
    fun setGearMenuVisible(collapse: Boolean) {
        // The gear card's first child must be a ScrollView, or this cast throws. The menu opens
        // and closes by animating that ScrollView's height between 0 and WRAP_CONTENT.
        val scrollView = cvMenuGear.children.first() as ScrollView
        val layout = scrollView.layoutParams

        if (cvMenuGear.visibility == View.GONE && !collapse) {
            // hideMainMenu can leave the card moved to the right; that offset is cleared before
            // the card is shown again.
            if (cvMenuGear.translationX > 0f) cvMenuGear.translationX = 0f
            cvMenuGear.visibility = View.VISIBLE
            // The height change is posted so it runs after the card has been laid out as VISIBLE.
            // The transition then animates from the collapsed height up to WRAP_CONTENT.
            cvMenuGear.post {
                layout.height = ViewGroup.LayoutParams.WRAP_CONTENT
                TransitionManager.beginDelayedTransition(cvMenuGear, AutoTransition().apply {
                    duration = 300
                    interpolator = DecelerateInterpolator()
                })
                scrollView.layoutParams = layout
            }
            return
        }

        // The collapse animates the height to 0 over 300 ms. TransitionEndAction with code 0 runs
        // once the transition ends.
        layout.height = 0
        val transition = AutoTransition()
        transition.duration = 300
        transition.interpolator = DecelerateInterpolator()
        transition.addListener(TransitionEndAction(this, 0))
        TransitionManager.beginDelayedTransition(cvMenuGear, transition)
        scrollView.layoutParams = layout
    }

    fun setSelectedCount(count: Int) {
        // The count is passed as the format argument of the plural string resource.
        findViewById<TextView>(R.id.itemsSelectedTV).text = getString(R.string.str_textview_items_selected_plural_x, count)
    }

    /**
     * true moves the main menu card to a translationX equal to its own width and collapses the
     * gear menu. false moves it back to 0 and sets the expand-more icon.
     */
    fun setMenuOpen(isOpen: Boolean) {
        val menu = cvMenuMain
        val translationX = menu.translationX
        val width = menu.width.toFloat()
        if (isOpen) {
            // Float comparison is exact, so this return only fires when a previous animation has
            // fully finished at the target.
            if (translationX == width) return
            menu.animate().translationX(width).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
            setGearMenuVisible(true)
        } else {
            // When the card is already at 0, the call is passed to hideMainMenu, which moves it to
            // 240 dp.
            if (translationX == 0f) { hideMainMenu(); return }
            btnMenuToggle.setImageResource(R.drawable.baseline_expand_more_24)
            menu.animate().translationX(0f).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
        }
    }

    /**
     * Direction 0 shows the vertical icon at full strength and dims the horizontal one to 0.1.
     * Direction 1 does the reverse. Any other value leaves both at 1.
     */
    fun updateLayoutDirectionAlpha(direction: Int) {
        val verticalAlpha = if (direction == 1) 0.1f else 1f
        val horizontalAlpha = if (direction == 0) 0.1f else 1f
        findViewById<View>(R.id.iconMenuLayoutDirectionVertical).alpha = verticalAlpha
        findViewById<View>(R.id.iconMenuLayoutDirectionHorizontal).alpha = horizontalAlpha
    }

    /**
     * Options 1 and 2 share the alphabetical icon, and 3 and 4 share the date-created icon. Their
     * label and arrow (up for 1 and 3, down for 2 and 4) are set only when highlighting at alpha
     * 1. Values outside 0 to 6 change nothing.
     */
    fun updateSortItemAlpha(optionId: Int, alpha: Float) {
        when (optionId) {
            0 -> findViewById<View>(R.id.iconMenuSortingManual).alpha = alpha
            1 -> {
                findViewById<View>(R.id.iconMenuSortingAlphabetically).alpha = alpha
                if (alpha == 1f) {
                    findViewById<TextView>(R.id.modeTextViewMenuSortingAlphabetically).text = getString(R.string.sort_mode_created_newest)
                    findViewById<ImageView>(R.id.iconImageViewMenuSortingAlphabetically).setImageResource(R.drawable.baseline_keyboard_arrow_up_24)
                }
            }
            2 -> {
                findViewById<View>(R.id.iconMenuSortingAlphabetically).alpha = alpha
                if (alpha == 1f) {
                    findViewById<TextView>(R.id.modeTextViewMenuSortingAlphabetically).text = getString(R.string.sort_mode_created_oldest)
                    findViewById<ImageView>(R.id.iconImageViewMenuSortingAlphabetically).setImageResource(R.drawable.baseline_keyboard_arrow_down_24)
                }
            }
            3 -> {
                findViewById<View>(R.id.iconMenuSortingDateCreated).alpha = alpha
                if (alpha == 1f) {
                    findViewById<TextView>(R.id.modeTextViewSortingDateCreated).text = getString(R.string.sort_mode_modified_newest)
                    findViewById<ImageView>(R.id.iconImageViewSortingDateCreated).setImageResource(R.drawable.baseline_keyboard_arrow_up_24)
                }
            }
            4 -> {
                findViewById<View>(R.id.iconMenuSortingDateCreated).alpha = alpha
                if (alpha == 1f) {
                    findViewById<TextView>(R.id.modeTextViewSortingDateCreated).text = getString(R.string.sort_mode_modified_oldest)
                    findViewById<ImageView>(R.id.iconImageViewSortingDateCreated).setImageResource(R.drawable.baseline_keyboard_arrow_down_24)
                }
            }
            5 -> findViewById<View>(R.id.iconMenuSortingDateModified).alpha = alpha
            6 -> findViewById<View>(R.id.iconMenuSortingRandomly).alpha = alpha
        }
    }

    fun setSortOption(sortingOption: Int) {
        // Nothing happens when the stored option already matches.
        val oldOption = prefs().getInt("key_sort_option", 0)
        if (oldOption != sortingOption) {
            // The old option is dimmed before the new one is highlighted. When both share an icon,
            // for example 3 to 4, the icon ends at alpha 1 with the new label and arrow.
            updateSortItemAlpha(oldOption, 0.1f)
            updateSortItemAlpha(sortingOption, 1f)

            prefs().edit {
                putInt("key_sort_option", sortingOption)
            }
            updateSortLabel(sortingOption)
            // A folder list is rebound to that folder's children in the new order; the root list
            // gets all items sorted. If the fragment has no ActivityMain, bindNotes receives null.
            getCurrentFragment()?.also {
                val folderId = it.weeItem?._id
                if (folderId != null) {
                    it.bindNotes((it.activity as? ActivityMain)?.getRealmManager()?.queryFolderChildren(folderId, sortingOption))
                } else {
                    it.bindNotes((it.activity as? ActivityMain)?.getRealmManager()?.queryItemsSorted(sortingOption))
                }
                // Drag-reordering stays on only for manual order (option 0).
                it.adapter?.dragEnabledSingleton?.set(0, sortingOption == 0)
            }
        }
    }

    /**
     * Applies a Realm change set to the current list's adapter. The change is ignored unless
     * listType matches the visible fragment's mode, so listeners of lists no longer shown have no
     * effect.
     */
    fun onRealmChange(listType: Int, changeSet: OrderedCollectionChangeSet) {
        val fragment = getCurrentFragment()
        if (fragment == null || fragment.mode != listType) return
        fragment.updateEmptyViews()
        // updateEmptyViews runs for every change set. Row-level notifications are sent only for
        // an UPDATE.
        if (changeSet.state != OrderedCollectionChangeSet.State.UPDATE) return

        fragment.adapter?.run {
            val changes = changeSet
            val deletions = changes.deletionRanges
            // Deletions are sent from the last range to the first, so earlier indexes stay valid.
            // With ranges starting at 2 (length 1) and at 5 (length 2), removing 5 to 6 first
            // keeps index 2 correct; the other order would shift 5 down to 4.
            var i = deletions.size - 1
            while (i >= 0) {
                val range = deletions[i]
                i--
                notifyItemRangeRemoved(range.startIndex, range.length)
            }
            // Insertions and then changes are sent in the order the change set gives them.
            for (range in changes.insertionRanges) notifyItemRangeInserted(range.startIndex, range.length)
            for (range in changes.changeRanges) notifyItemRangeChanged(range.startIndex, range.length)
        }
    }

    /**
     * Does nothing when the direction is unchanged. Otherwise it dims the icons, saves the new
     * direction, updates the subtitle and re-lays the current list.
     */
    fun setLayoutDirection(direction: Int) {
        if (getLayoutDirection() == direction) return
        updateLayoutDirectionAlpha(direction)
        prefs().edit { putInt("key_layout_direction", direction) }
        updateSubtitle(direction, isShowFolderContents())
        getCurrentFragment()?.apply {
            adapter?.viewMode = direction
            // The grid size defaults to 0 when the key is missing. It falls back to 1 only when
            // the fragment is not attached to an ActivityMain.
            val gridSize = ((activity as? ActivityMain)?.prefs()?.getInt("key_grid_size", 0) ?: 1)
            // setDragListeners then swaps the drag handling to match the new direction.
            updateGridSize(gridSize, direction, true)
            setDragListeners(direction)
        }
    }

    fun setAdVisible(isVisible: Boolean) {
        val adView = findViewById<AdView>(R.id.adView)
        if (isVisible) {
            val container = findViewById<View>(R.id.adContainer)
            // Showing returns at once if the container is already visible, so loadAds runs once
            // for each show.
            if (container.visibility == View.VISIBLE) return
            val closeBtn = findViewById<ImageView>(R.id.adClose)
            // The close button routes to MenuClickListener code 9.
            closeBtn.setOnClickListener(MenuClickListener(this, 9))
            container.visibility = View.VISIBLE
            adView.resume()
            loadAds(adView, closeBtn)
        } else {
            // Hiding pauses the AdView, which stays usable: a later show loads a new banner into it.
            adView.pause()
            findViewById<View>(R.id.adContainer).visibility = View.GONE
        }
    }

    /**
     * false when the key has never been written.
     */
    fun isShowFolderContents(): Boolean {
        return prefs().getBoolean("key_show_folder_contents", false)
    }

    /**
     * Fades in the shared backdrop and the given dialog together, then records the dialog as
     * currentDialog for hideDialog.
     */
    fun showDialog(clDialog: View) {
        val bg = clDialogBackground
        bg.visibility = View.VISIBLE
        bg.alpha = 0f
        bg.animate().alpha(1f).setDuration(200).start()

        clDialog.apply {
            visibility = View.VISIBLE
            // animate() returns the view's single ViewPropertyAnimator, so alpha and both scales
            // run as one 200 ms animation toward 1.
            animate().alpha(1f).setDuration(200).start()
            animate().scaleX(1f).setDuration(200).start()
            animate().scaleY(1f).setDuration(200).start()
        }
        currentDialog = clDialog

        // The move dialog needs a list of folders. It queries top-level folders that are not
        // deleted, newest first, and loads them asynchronously.
        if (clDialog == cvDialogMove) {
            val fragment = getCurrentFragment()
            val folder = fragment?.weeItem
            val selected = fragment?.getSelectedItems()
            // With no fragment there is no selection, so the dialog is hidden again at once. An
            // empty selection still goes on, with an empty item list.
            if (selected != null) {
                val items = selected.toList()
                val folders = getRealmManager().buildUserItemsQuery()?.apply {
                    isNull("dateDeleted")
                    equalTo("isFolder", true)
                    isNull("container")
                    sort("dateCreated", io.realm.Sort.DESCENDING)
                }?.findAllAsync()

                // FolderPickerLoadCallback receives the results, the selected items and the
                // current folder. If buildUserItemsQuery returns null, no listener is attached.
                folders?.addChangeListener(FolderPickerLoadCallback(folders, this, items, folder))
            } else {
                hideDialog()
            }
        }
        // The background-color dialog loads its recent swatches from the same preferences key that
        // hideDialog updates.
        if (clDialog == cvDialogBGColor) appBGColorPicker.loadSwatches("sd_last_colors_app_bg", null, null, null, null)

        onBackPressedCallback?.apply { if (!isEnabled) isEnabled = true }
    }

    fun showToast(message: String?) = Toast.makeText(this@ActivityMain, message, Toast.LENGTH_SHORT).show()

    /**
     * Before fading out, the color dialog records the picker's current color as recent, but only
     * when it differs from the saved background. The comparison is on plain strings, and the saved
     * value defaults to "#000000".
     */
    fun hideDialog() {
        if (currentDialog == cvDialogBGColor) {
            val currentColorHEXString = appBGColorPicker.getCurrentColorHEXString()
            val savedColor = prefs().getString("key_app_bg_color", "#000000") ?: "#000000"
            if (currentColorHEXString != savedColor) {
                updateLastUsedColors(currentColorHEXString, "sd_last_colors_app_bg")
            }
        }
        // Both fade-outs end in a MainActivityRunnable: 1 after the backdrop and 2 after the dialog
        // scale-down.
        clDialogBackground.animate().alpha(0f).setDuration(200).withEndAction(MainActivityRunnable(this, 1)).start()
        // With a null currentDialog, only the backdrop fades and only runnable 1 runs.
        currentDialog?.animate()?.alpha(0f)?.setDuration(200)?.start()
        currentDialog?.animate()?.scaleX(0f)?.setDuration(200)?.start()
        currentDialog?.animate()?.scaleY(0f)?.setDuration(200)?.withEndAction(MainActivityRunnable(this, 2))?.start()
    }

    /**
     * Moves the main menu card 240 dp to the right and collapses the gear menu with it. It does
     * nothing while the list is in selection mode.
     */
    fun hideMainMenu() {
        if (getCurrentFragment()?.adapter?.selectionMode == true) return
        val menuWidth = 240f
        // At density 3 this is 720 px. When the card is already there, the method returns before
        // touching the gear menu.
        val newTranslationX = density * menuWidth
        val menu = cvMenuMain
        if (menu.translationX == newTranslationX) return

        btnMenuToggle.setImageResource(R.drawable.baseline_expand_less_24)
        menu.animate().translationX(newTranslationX).setDuration(300).setInterpolator(DecelerateInterpolator()).start()

        val gear = cvMenuGear
        // A visible gear menu is moved by the same distance and collapsed, so it leaves together
        // with the main menu.
        if (gear.visibility == View.VISIBLE) {
            gear.animate().translationX(menuWidth * density).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
            setGearMenuVisible(true)
        }
    }

    /**
     * Raises transitionInProgress and posts MainActivityRunnable code 0 on the view 500 ms later.
     */
    fun blockTouchesTemporarily(v: View) {
        transitionInProgress = true
        v.postDelayed(MainActivityRunnable(this, 0), 500L)
    }

    /**
     * Builds the screen. Edge-to-edge is enabled before the content view is set, and orientation
     * is locked to the current one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED)

        // Creating a channel that already exists keeps its importance; only the name and
        // description can change, so running this on each start is harmless.
        val channelReminders = NotificationChannel("reminders", "Reminders", NotificationManager.IMPORTANCE_HIGH)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channelReminders)

        setContentView(R.layout.activity_main)

        val root: View = findViewById(R.id.main)
        // MainResultListener code 0 receives the window insets of the root view.
        ViewCompat.setOnApplyWindowInsetsListener(root, MainResultListener(this, 0))

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedCallback = MainBackPressedCallback(this).apply {
            onBackPressedDispatcher.addCallback(this@ActivityMain, this)
        }

        density = resources.displayMetrics.density
        // sharedPrefs must be set here, before the first prefs() call below.
        sharedPrefs = getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE)

        clTopMenuFolder = findViewById(R.id.folderConstraintTopLayout)
        clTopMenuSelection = findViewById(R.id.selectionConstraintLayout)
        cvMenuGear = findViewById(R.id.gearMenuCardView)
        tvTopMenuFolderName = findViewById(R.id.textViewFolderNameTopBar)
        ivFolderLockButton = findViewById(R.id.lockFolderButton)
        clDialogBackground = findViewById(R.id.dialogsConstraintLayout)
        dialogShare = findViewById(R.id.dialogShare)
        cvDialogMove = findViewById(R.id.dialogMoveCardView)
        cvDialogBGColor = findViewById(R.id.dialogAppBackgroundColorCardView)
        appBGColorPicker = findViewById(R.id.appBackgroundColorPickerViewColorPallete)
        dialogOkCancel = findViewById(R.id.dialogValidationActionsConstraintLayout)
        dialogDeleteConfirm = findViewById(R.id.dialogDeleteItemsConfirmationConstraintLayout)
        dialogFolderPicker = findViewById(R.id.dialogFolderPickerConstraintLayout)
        dialogAbout = findViewById(R.id.dialogAboutConstraintLayout)
        btnMenuToggle = findViewById(R.id.mainButtonMenuIcon)
        cvMenuMain = findViewById(R.id.mainLinearMenuCardView)
        touchMask = findViewById(R.id.touchMaskView)

        // Opens the root list with no folder. The fragment transaction is only committed here; the
        // fragment manager runs it later.
        openList(0, null)

        AppContextHolder.appContext = applicationContext
        // NoteSyncRepository is shared through a single static instance, reused when it already exists.
        val manager = NoteSyncRepository.instance ?: NoteSyncRepository()
        // The repository is created only when no instance exists, then stored back, so every later
        // activity reuses the same one.
        NoteSyncRepository.instance = manager
        realmManager = manager
        // Both observers are bound to this activity's lifecycle. They forward to MenuActionHandler
        // codes 3 and 4 and only while the activity is started.
        getRealmManager().getLocalRealmLiveData().observe(this, ObserverAdapter(MenuActionHandler(this, 3), 1))
        getRealmManager().getAuthStateLiveData().observe(this, ObserverAdapter(MenuActionHandler(this, 4), 1))

        btnMenuToggle.setOnClickListener(MainClickListener(this, 9))
        findViewById<View>(R.id.addButtonNote).setOnClickListener(MainClickListener(this, 10))
        findViewById<View>(R.id.addButtonList).setOnClickListener(MainClickListener(this, 11))
        findViewById<View>(R.id.addButtonFolder).setOnClickListener(MainClickListener(this, 12))
        findViewById<View>(R.id.selectAllIcon).setOnClickListener(MainClickListener(this, 13))

        // The stored color string defaults to "#000000" and is parsed with getIntColor. The theme
        // is applied before the picker is set up with the same color.
        val backgroundColor = (prefs().getString("key_app_bg_color", "#000000") ?: "#000000").getIntColor()
        applyTheme(backgroundColor)
        appBGColorPicker.setupPickers(backgroundColor, "sd_last_colors_app_bg", MenuActionHandler(this, 1))

        findViewById<View>(R.id.menuButtonAllIcons).setOnClickListener(MainClickListener(this, 14))
        findViewById<View>(R.id.moveChevron).setOnClickListener(MainClickListener(this, 15))
        findViewById<View>(R.id.dropButtonFolderContents).setOnClickListener(MainClickListener(this, 16))
        findViewById<View>(R.id.dropMoveFolder).setOnClickListener(MainClickListener(this, 17))
        findViewById<View>(R.id.deleteIcon).setOnClickListener(MainClickListener(this, 18))
        btnFolderHome = findViewById(R.id.homeFolderLayoutTopBar)
        btnFolderHome.setOnClickListener(MainClickListener(this, 19))
        findViewById<View>(R.id.colorIconLayoutTopBar).setOnClickListener(MainClickListener(this, 20))
        btnFolderEdit = findViewById(R.id.editFolderSelectedLayoutTopBar)
        btnFolderEdit.setOnClickListener(MainClickListener(this, 21))
        ivFolderLockButton.setOnClickListener(MainClickListener(this, 22))
        findViewById<View>(R.id.menuButtonTopBar).setOnClickListener(MainClickListener(this, 23))
        btnSelectionShare = findViewById(R.id.shareIconLayoutSelectionMode)
        btnSelectionShare.setOnClickListener(MainClickListener(this, 24))
        findViewById<View>(R.id.deleteIconLayoutSelectionMode).setOnClickListener(MainClickListener(this, 25))
        findViewById<View>(R.id.cancelSelectionModeIcon).setOnClickListener(MainClickListener(this, 26))
        findViewById<View>(R.id.mainLinearMenuCardView).setOnDragListener(MainDragListener(this, 0))
        findViewById<View>(R.id.mainDragCatcher).setOnDragListener(SlideDragListener())

        // The cancel and ok drop targets switch between white and lavender tints during a drag;
        // CardDragListener codes 0 and 1 tell them apart.
        val tintNormal = ColorStateList.valueOf(getColor(R.color.white))
        val tintSelected = ColorStateList.valueOf(getColor(R.color.lavenderTint))
        findViewById<View>(R.id.cancelIcon).setOnDragListener(CardDragListener(tintNormal, tintSelected, this, 0))
        findViewById<View>(R.id.okIcon).setOnDragListener(CardDragListener(tintNormal, tintSelected, this, 1))

        // One listener instance is shared by the backdrop and every close button, so each of them
        // dismisses the dialog the same way.
        val dismissDialog = MainClickListener(this, 0)
        clDialogBackground.setOnClickListener(dismissDialog)
        dialogShare.setMenuPressListener(MenuActionHandler(this, 0))
        findViewById<View>(R.id.dialogAboutClose).setOnClickListener(dismissDialog)
        findViewById<View>(R.id.dialogValidationCancel).setOnClickListener(dismissDialog)
        findViewById<View>(R.id.dialogMoveClose).setOnClickListener(dismissDialog)
        findViewById<View>(R.id.dialogBgColorClose).setOnClickListener(dismissDialog)
        findViewById<View>(R.id.dialogDeleteClose).setOnClickListener(dismissDialog)
        findViewById<View>(R.id.dialogFolderPickerClose).setOnClickListener(dismissDialog)

        // Highlights the stored sort option at startup; the other options keep the alpha from the
        // layout.
        updateSortItemAlpha(prefs().getInt("key_sort_option", 0), 1f)
        findViewById<View>(R.id.iconLayoutMenuSortingManual).setOnClickListener(MainClickListener(this, 1))
        findViewById<View>(R.id.iconLayoutMenuSortingAlphabetically).setOnClickListener(MainClickListener(this, 2))
        findViewById<View>(R.id.iconLayoutMenuSortingDateCreated).setOnClickListener(MainClickListener(this, 3))
        findViewById<View>(R.id.iconLayoutMenuSortingDateModified).setOnClickListener(MainClickListener(this, 4))
        findViewById<View>(R.id.iconLayoutMenuSortingRandomly).setOnClickListener(MainClickListener(this, 5))

        updateLayoutDirectionAlpha(getLayoutDirection())
        val showFolderContents = isShowFolderContents()
        // The folder-contents switch is dimmed to 0.1 when contents are hidden.
        findViewById<View>(R.id.flexibleMenuShowFolderContentsLayoutFrost).alpha = if (!showFolderContents) 0.1f else 1f
        findViewById<View>(R.id.iconLayoutMenuLayoutDirectionVertical).setOnClickListener(MainClickListener(this, 6))
        findViewById<View>(R.id.iconLayoutMenuLayoutDirectionHorizontal).setOnClickListener(MainClickListener(this, 7))
        findViewById<View>(R.id.showFolderContentsSwitch).setOnClickListener(MainClickListener(this, 8))

        val accountSetting = findViewById<View>(R.id.exitLayoutMenuSettings)
        // The account row reuses the shared settings-row layout, with a share icon and title; its
        // subtitle is the user's email via setTitleText.
        accountSetting.findViewById<ImageView>(R.id.arrowMenuSettingsImageView).setImageResource(R.drawable.baseline_share_24)
        accountSetting.findViewById<TextView>(R.id.toolbarTextViewMenuSettings).text = getString(R.string.str_anim_share_title)
        setTitleText(getRealmManager().getUserEmail())
        accountSetting.setOnClickListener(MainClickListener(this, 27))

        val layoutDirectionSetting = findViewById<View>(R.id.layoutDirectionLayoutMenuSettings)
        layoutDirectionSetting.findViewById<ImageView>(R.id.arrowMenuSettingsImageView).setImageResource(R.drawable.baseline_sort_24)
        layoutDirectionSetting.findViewById<TextView>(R.id.toolbarTextViewMenuSettings).text = getString(R.string.str_anim_layout_direction_title)
        tvLayoutSubtitle = layoutDirectionSetting.findViewById(R.id.itemsDisplaySubtitle)
        updateSubtitle(getLayoutDirection(), isShowFolderContents())
        layoutDirectionSetting.setOnClickListener(MenuClickListener(this, 1))

        val sortSetting = findViewById<View>(R.id.manualSortingLayoutMenuSettings)
        sortSetting.findViewById<ImageView>(R.id.arrowMenuSettingsImageView).setImageResource(R.drawable.baseline_legend_toggle_24)
        sortSetting.findViewById<TextView>(R.id.toolbarTextViewMenuSettings).text = getString(R.string.str_anim_sort_title)
        tvSortSubtitle = sortSetting.findViewById(R.id.itemsDisplaySubtitle)
        updateSortLabel(prefs().getInt("key_sort_option", 0))
        sortSetting.setOnClickListener(MenuClickListener(this, 2))

        val newItemsActionSetting = findViewById<View>(R.id.newItemsActionLayoutMenuSettings)
        newItemsActionSetting.findViewById<ImageView>(R.id.arrowMenuSettingsImageView).setImageResource(R.drawable.baseline_enter_24)
        newItemsActionSetting.findViewById<TextView>(R.id.toolbarTextViewMenuSettings).text = getString(R.string.str_anim_edit_title)
        val newItemsActionSubtitle = newItemsActionSetting.findViewById<TextView>(R.id.itemsDisplaySubtitle)
        val newItemsActionCheckBox = newItemsActionSetting.findViewById<CheckBox>(R.id.newItemsActionCheckBox)
        // The checkbox is invisible but still holds the state. A stored action of 0 means checked,
        // which selects the edit subtitle; any other value selects the text-view subtitle.
        newItemsActionCheckBox.visibility = View.INVISIBLE
        val isQuickEdit = prefs().getInt("key_new_item_action", 0) == 0
        newItemsActionCheckBox.isChecked = isQuickEdit
        newItemsActionSubtitle.text = if (isQuickEdit) getString(R.string.str_anim_edit_subtitle) else getString(R.string.str_anim_text_view_subtitle)
        // ActionClickListener receives the checkbox and subtitle, so it can flip both when the row
        // is tapped.
        newItemsActionSetting.setOnClickListener(ActionClickListener(newItemsActionCheckBox, newItemsActionSubtitle, this, 0))

        val aboutSetting = findViewById<View>(R.id.infoLayoutMenuSettings)
        aboutSetting.findViewById<ImageView>(R.id.arrowMenuSettingsImageView).setImageResource(R.drawable.baseline_info_24)
        aboutSetting.findViewById<TextView>(R.id.toolbarTextViewMenuSettings).text = getString(R.string.str_toast_info)
        val aboutSubtitle = aboutSetting.findViewById<TextView>(R.id.itemsDisplaySubtitle)
        aboutSubtitle.text = getString(R.string.str_anim_about_subtitle)
        aboutSetting.setOnClickListener(MenuClickListener(this, 3))

        // Fills the about dialog's version line with the two fixed format arguments.
        dialogAbout.findViewById<TextView>(R.id.dialogAboutAppVersion).text = getString(R.string.str_dialog_about_subtitle_version, "6.1.2", "99")
        dialogAbout.findViewById<View>(R.id.dialogAboutOtherAppsIcon).setOnClickListener(MenuClickListener(this, 4))
        dialogAbout.findViewById<View>(R.id.dialogAboutPrivacyPolicyIcon).setOnClickListener(MenuClickListener(this, 5))
        dialogAbout.findViewById<View>(R.id.dialogAboutLicensesIcon).setOnClickListener(MenuClickListener(this, 6))
        dialogAbout.findViewById<View>(R.id.dialogAboutTwitterIcon).setOnClickListener(MenuClickListener(this, 7))
        dialogAbout.findViewById<View>(R.id.dialogAboutGithubIcon).setOnClickListener(MenuClickListener(this, 8))
        dialogAbout.findViewById<View>(R.id.dialogAboutReportabugIcon).setOnClickListener(MainClickListener(this, 28))
        cvDialogBGColor.findViewById<View>(R.id.dialogAppBackgroundAcceptIconImageView).setOnClickListener(MainClickListener(this, 29))

        val deleteSetting = findViewById<View>(R.id.deleteLayoutMenuSettings)
        deleteSetting.findViewById<ImageView>(R.id.arrowMenuSettingsImageView).setImageResource(R.drawable.output_onlinepngtools_24)
        deleteSetting.findViewById<TextView>(R.id.toolbarTextViewMenuSettings).text = getString(R.string.str_anim_delete_title)
        deleteSetting.findViewById<TextView>(R.id.itemsDisplaySubtitle).text = getString(R.string.str_anim_delete_subtitle)
        deleteSetting.setOnClickListener(MenuClickListener(this, 0))

        // StoreManager is shared the same way as NoteSyncRepository.
        val store = StoreManager.instance ?: StoreManager()
        // StoreManager is created once and reused in the same way, and its connection is started
        // at once.
        StoreManager.instance = store
        storeManager = store
        store.startConnection(this)
        // The ad container starts hidden. Purchase-state changes then go to MenuActionHandler code
        // 2.
        findViewById<View>(R.id.adContainer).visibility = View.GONE
        storeManager.getPurchaseState().observe(this, ObserverAdapter(MenuActionHandler(this, 2), 1))
    }

    /**
     * Opens the ok/cancel dialog for saving or cancelling. The selected items are used when there
     * are any; otherwise every item of the current list is used, and the folder titles are shown.
     */
    fun showConfirmDialog(isSave: Boolean) {
        val fragment = getCurrentFragment()
        // A LinkedHashSet drops duplicates and keeps the selection order.
        val selectedItems = LinkedHashSet<WeeItem>()
        fragment?.getSelectedItems()?.let { selectedItems.addAll(it) }

        var isDeleteFolder = false
        if (selectedItems.isEmpty() && fragment != null) {
            val items = fragment.adapter?.dataSet
            if (items != null) {
                selectedItems.addAll(items)
                isDeleteFolder = true
            }
        }
        // Without a selection or list items there is nothing to act on, so a toast asks for a long
        // press and no dialog opens.
        if (selectedItems.isEmpty()) {
            showToast(getString(R.string.str_toast_longpress_items))
            return
        }

        val dialog = dialogOkCancel
        showDialog(dialog)

        val accept = findViewById<View>(R.id.dialogValidationAccept)
        accept.setOnClickListener(null)
        // SelectionActionListener receives the inverse of isSave along with the items and
        // fragment.
        accept.setOnClickListener(SelectionActionListener(selectedItems, !isSave, this, fragment))

        findViewById<TextView>(R.id.dialogTitleTV).text = if (isSave) {
            getString(if (isDeleteFolder) R.string.str_alert_dialog_drag_folder_title_save else R.string.str_alert_dialog_drag_item_title_save)
        } else {
            getString(if (isDeleteFolder) R.string.str_alert_dialog_drag_folder_title_cancel else R.string.str_alert_dialog_drag_item_title_cancel)
        }
        findViewById<TextView>(R.id.dialogCancelSubtitleTV).text = getString(if (isSave) R.string.str_alert_dialog_drag_item_body_save else R.string.str_alert_dialog_drag_item_body_cancel)
    }

    override fun onResume() {
        super.onResume()
        // Passing true hides the touch mask that openFolderEditor and onItemClick raised before
        // leaving.
        setTouchMaskVisible(true)
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
    }

    /**
     * Moves an item into the list at position by giving it a new millisOrder. Dropping an item on
     * itself starts selection mode instead.
     */
    fun moveItemToPosition(position: Int, item: WeeItem?) {
        if (item == null) return
        val items = getCurrentFragment()?.notes ?: return
        val target = items[position] ?: return
        if (item == target) {
            setSelectionMode(true)
            return
        }
        try {
            val millisOrder = target.millisOrder
            val newOrder: Long
            if (target == items.first()) {
                // Dropping on the first item places it one minute (60000) above that item's order;
                // dropping on the last item places it one minute below.
                newOrder = millisOrder + 60000
                getCurrentFragment()?.isSelecting = true
            } else if (target == items.last()) {
                newOrder = millisOrder - 60000
            } else if (items.contains(item)) {
                // In the middle, the new order is the average with the neighbor on the side the
                // item comes from. Example: target at position 3 has order 1000 and the item sits
                // at index 5; position 2 has order 3000, so the new order is (1000 + 3000) / 2 =
                // 2000.
                newOrder = if (items.indexOf(item) > position) {
                    (millisOrder + items[position - 1]!!.millisOrder) / 2
                } else {
                    (millisOrder + items[position + 1]!!.millisOrder) / 2
                }
            } else {
                // An item coming from outside the list is always averaged with the previous
                // neighbor.
                newOrder = (millisOrder + items[position - 1]!!.millisOrder) / 2
            }
            // The move is saved only when the order really changes or the item is new to this
            // list. It goes into the current folder.
            if (item.millisOrder != newOrder || !items.contains(item)) {
                getRealmManager().moveItem(item, newOrder, getCurrentFolderItem())
                return
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * A purchase state of null or 0 counts as not purchased; ads then show unless the repository
     * reports premium. Any other state, for example 1, returns false.
     */
    fun shouldShowAds(): Boolean {
        val purchaseState = storeManager.getPurchaseState().value as Int?
        val notPurchased = purchaseState == null || purchaseState == 0
        if (notPurchased) {
            return !getRealmManager().isPremium()
        }
        return notPurchased
    }

    fun onItemClick(item: WeeItem, view: View?) {
        val listType = getCurrentFragment()?.mode ?: 0
        // The normal open path runs for list types other than 2 and 3, or for items that have
        // neither dateDeleted nor dateReminder.
        if ((listType != 2 && listType != 3) || (item.dateDeleted == null && item.dateReminder == null)) {
            if (item.isFolder) {
                // A folder without a password opens as a list. A folder with one goes to the
                // editor with initMenu 2, which uses the unlock launcher.
                if (!item.hasPass()) {
                    openList(0, item)
                    return
                }
                openFolderEditor(item, 2)
                return
            }
            if (transitionInProgress) return
            setTouchMaskVisible(false)
            val fragment = getCurrentFragment()
            if (fragment != null && fragment.mode == 0) {
                hideMainMenu()
            }
            val intent = Intent(this, ActivityEdit::class.java)
            intent.putExtra("extra_item_id", item._id.toHexString())
            // With a row view, its first child is the shared element named "transition_note". The
            // view must be a ViewGroup for this cast to hold.
            if (view != null) {
                val sharedView = (view as ViewGroup).children.first()
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this, sharedView, "transition_note").toBundle())
                return
            }
            startActivity(intent)
            return
        }
        // In list types 2 and 3, a deleted item or an item with a reminder opens a confirmation
        // dialog instead. Its accept button runs ItemDialogClickListener for that item.
        currentFocus?.let { it.hideKeyboard(this) }
        showDialog(dialogOkCancel)
        val title = getString(R.string.item_dialog_title)
        val subtitle = getString(R.string.item_dialog_subtitle)
        val onAccept = ItemDialogClickListener(this, item)
        val accept = findViewById<View>(R.id.dialogValidationAccept)
        accept.setOnClickListener(null)
        accept.setOnClickListener(onAccept)
        findViewById<TextView>(R.id.dialogTitleTV).text = title
        findViewById<TextView>(R.id.dialogCancelSubtitleTV).text = subtitle
    }

    /**
     * Replaces the current list with a new NotesFragment for the given mode and folder, then
     * adjusts the menus and top-bar buttons for that mode.
     */
    fun openList(listType: Int, folder: WeeItem?) {
        onBackPressedCallback?.apply { if (!isEnabled) isEnabled = true }
        val newFragment = NotesFragment()
        newFragment.weeItem = folder
        newFragment.mode = listType
        val previous = getCurrentFragment()
        val previousType = previous?.mode ?: 0
        // Leaving a special list closes its popups. Leaving a mode-0 list saves its scroll
        // position instead.
        if (previousType != 0) {
            hidePopups(previousType)
        } else {
            // Remember the scroll position of the list that is being left.
            try {
                // The offset is the first child's x minus the left padding: with first visible 12,
                // x 16 and padding 16, the stored value is "12,0". On the first call there is no
                // previous list, so the null key gets "0,0".
                val firstChild = previous?.recyclerView?.children?.firstOrNull()
                if (firstChild != null) {
                    val gridManager = previous?.recyclerView?.layoutManager as? GridLayoutManager
                    val firstVisible = gridManager?.findFirstVisibleItemPosition() ?: 0
                    val offset = firstChild.x - (previous?.recyclerView?.paddingLeft ?: 0)
                    scrollPositions[previous?.weeItem] = "$firstVisible,${offset.toInt()}"
                } else {
                    scrollPositions[previous?.weeItem] = "0,0"
                }
            } catch (e: Exception) {
            }
        }

        // Posted, so the header is updated after the current layout pass.
        clTopMenuFolder.post { updateFolderHeader(listType, folder) }

        val transaction = supportFragmentManager.beginTransaction()
        // Only the enter and exit animations are set; the pop animations are 0.
        transaction.setCustomAnimations(R.anim.list_enter, R.anim.list_exit, 0, 0)
        transaction.replace(R.id.fragmentContainerView, newFragment)
        // commitAllowingStateLoss lets this also run after state has been saved, for example from
        // a result callback.
        transaction.commitAllowingStateLoss()

        // Mode 0 hides the menu. Other modes call setMenuOpen(true); mode 1 turns share off, and
        // the rest hide the folder buttons, where type 3 also shows the intro card.
        if (listType == 0) {
            hideMainMenu()
        } else {
            setMenuOpen(true)
            if (listType == 1) {
                setShareEnabled(false)
            } else {
                updateFolderButtons(listType, false)
            }
        }
    }

    fun openSpecialList(listType: Int) {
        val folder = getCurrentFragment()?.weeItem
        // Type 1 takes the current folder's text, or "" when there is none; any other type uses
        // "Reminders". The new WeeItem has the current folder as its container.
        val text = if (listType == 1) folder?.text ?: "" else "Reminders"
        openList(listType, WeeItem(text = text, container = folder))
    }

    fun handleWidgetIntent(intent: Intent?) {
        // A missing extra or a widget id of 0 does nothing. Only folder items are acted on.
        val widgetId = intent?.getIntExtra("extra_widget_id", 0) ?: 0
        if (widgetId != 0) {
            val itemId = intent?.getStringExtra("extra_item_id")
            getRealmManager().findItem(itemId)?.also { item ->
                if (item.isFolder) {
                    // Opened after 500 ms through onItemClick with no view, so there is no
                    // shared-element transition, and password folders still go to the unlock
                    // editor.
                    Handler(Looper.getMainLooper()).postDelayed({ onItemClick(item, null) }, 500)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleWidgetIntent(intent)
    }

    /**
     * Runs only for configuration changes the activity handles itself. The grid is re-laid with
     * the stored grid size (default 0) and layout direction.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val gridSize = prefs().getInt("key_grid_size", 0)
        val layoutDirection = getLayoutDirection()
        getCurrentFragment()?.updateGridSize(gridSize, layoutDirection, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // billingClient may be null, in which case there is no connection to end.
        storeManager.billingClient?.endConnection()
    }

    /**
     * false shows the mask and starts the 500 ms block through blockTouchesTemporarily; true hides
     * it with GONE.
     */
    fun setTouchMaskVisible(isVisible: Boolean) {
        if (!isVisible) blockTouchesTemporarily(touchMask)
        touchMask.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    /**
     * Opens a folder as a mode-0 list with isDragging set, sliding in right to left. Unlike
     * openList, it neither saves a scroll position nor re-enables the back callback.
     */
    fun openNewFolder(folder: WeeItem?) {
        val prevFragment = getCurrentFragment()
        val prevType = prevFragment?.mode ?: 0
        if (prevType != 0) hidePopups(prevType)

        val newFolderFragment = NotesFragment().apply {
            this.weeItem = folder
            isDragging = true
        }

        clTopMenuFolder.post { updateFolderHeader(0, folder) }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.enter_right_to_left, R.anim.exit_right_to_left, 0, 0)
        transaction.replace(R.id.fragmentContainerView, newFolderFragment)
        transaction.commitAllowingStateLoss()

        hideMainMenu()
    }

    fun getCurrentFolderItem(): WeeItem? = getCurrentFragment()?.weeItem

    /**
     * Defaults to 1 when no direction has been saved.
     */
    fun getLayoutDirection(): Int = prefs().getInt("key_layout_direction", 1)

    /**
     * Leaving list type 3 first hides the keyboard of the fragment's text field.
     * MainActivityRunnable code 3 runs 300 ms later in every case.
     */
    fun hidePopups(prevType: Int) {
        if (prevType == 3) {
            val editText = findViewById<EditText>(R.id.editTextValueFragment)
            editText.hideKeyboard(this)
        }
        Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(this, 3), 300)
    }

    /**
     * Returns the last fragment in the manager's list, or null when there is none or it is not a
     * NotesFragment.
     */
    fun getCurrentFragment(): NotesFragment? = supportFragmentManager.fragments.lastOrNull() as? NotesFragment

    fun getRealmManager(): NoteSyncRepository = realmManager

    fun prefs(): SharedPreferences = sharedPrefs
}
