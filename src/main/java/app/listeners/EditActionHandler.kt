/*
 * Runs one of several editor callbacks chosen by action. Action 0 sets up the edit screen once: it
 * reads the item from realmManager, preferences and intent extras into activity fields and views.
 * Action 1 handles share menu choices, while actions 2 and 3 apply palette entries and picked
 * colors. Any other action reacts to purchase state. Action 0 builds a second handler with action
 * 4 and registers it as an observer of the purchase state, so that last branch runs when the state
 * changes. Views found in action 0 are kept on the activity, and the later branches reach them
 * through null-safe calls.
 */
package app.listeners

import adapters.holders.DecorInfo
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.children
import com.obbelix.widget.stickynotes.utils.getTopperColor
import com.obbelix.widget.stickynotes.utils.getTextGravity
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import com.obbelix.widget.stickynotes.utils.getFontResource
import com.obbelix.widget.stickynotes.utils.getHolderResource
import com.obbelix.widget.stickynotes.utils.isLight
import com.obbelix.widget.stickynotes.utils.loadAds
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import com.obbelix.widget.stickynotes.utils.applyFontWithStyle
import coil.Coil
import coil.request.ImageRequest
import com.google.android.gms.ads.AdView
import com.obbelix.widget.stickynotes.ActivityEdit
import com.obbelix.widget.stickynotes.R
import app.ui.ScrollRunnable

/**
 * Callbacks of [ActivityEdit]; [action] selects which one runs.
 */
class EditActionHandler(val activity: ActivityEdit, val action: Int) : Function1<Any?, Unit> {

    /**
     * p1 is cast to match the action: an Int for 1, a DecorInfo for 2, a FloatArray for 3 and a
     * nullable Int for any other action. An argument of another type throws ClassCastException.
     */
    override fun invoke(p1: Any?) {
        when (action) {
            0 -> {
                // Ensure store is loaded before using it
                if (activity.storeManager.getPurchaseState().value == null) {
                    // The store connection is started only while the purchase state still holds no
                    // value.
                    activity.storeManager.startConnection(activity)
                }

                val storeHandler = EditActionHandler(activity, 4)
                // The handler made here uses action 4, so it takes the else branch below for each
                // purchase state value it is given.
                activity.storeManager.getPurchaseState().observe(activity, ObserverAdapter(storeHandler, 0))

                // Back presses call saveAndClose instead of the default finish. The callback is
                // bound to the activity's lifecycle.
                activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() = activity.saveAndClose()
                })

                // A missing extra gives 0, and a value above 0 later counts as opened from a
                // widget, both for the status bar choice and for loading ads.
                val widgetId = activity.intent.getIntExtra("extra_widget_id", 0)
                activity.density = activity.resources.displayMetrics.density

                val prefs = activity.getSharedPrefsV6()
                // Entries that are not integers are skipped. For example "1,,x,3" adds 1 and 3,
                // and the empty default adds nothing.
                prefs.getString("selected_styles", "")?.split(",")?.map { it ->
                    it.toIntOrNull()
                }?.let { ids ->
                    ids.forEach { it ->
                        activity.selectedStyles.add(it ?: return@forEach)
                    }
                }

                val itemId = activity.intent.extras?.getString("extra_item_id")
                // If findItem throws, a toast is shown and the activity is asked to finish.
                try {
                    activity.weeItem = activity.realmManager.findItem(itemId)
                } catch (e: Exception) {
                    Toast.makeText(activity, activity.getString(R.string.toast_notes_error), Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                    activity.finish()
                }

                activity.noteEditText = activity.findViewById(R.id.note_content)
                activity.drawView = activity.findViewById(R.id.note_draw_view)
                activity.noteCard = activity.findViewById(R.id.sticky_note_card)
                activity.noteLayout = activity.findViewById(R.id.edit_note_layout)
                activity.backgroundImage = activity.findViewById(R.id.edit_background_image)
                activity.popupBackground = activity.findViewById(R.id.edit_background_popup)
                activity.popupEraseDrawing = activity.findViewById(R.id.edit_popup_eraser)
                activity.popupTrash = activity.findViewById(R.id.edit_popup_trash)
                activity.shareDialog = activity.findViewById(R.id.potrait_share)
                activity.popupStylesPicker = activity.findViewById(R.id.edit_popup_styles_picker)

                // Initialize background color based on alpha
                val fallbackBg = "#777777"
                val storedBgColor = activity.getSharedPrefsV6().getString("key_app_bg_color", fallbackBg)
                // A missing or unparsable preference falls back to #777777.
                val appBgColor = (storedBgColor ?: fallbackBg).parseToColorInt(fallbackBg)

                val alpha = activity.weeItem?.alpha ?: 100
                // A partly transparent note, for example alpha 60, gets the app color at alpha 240
                // as the root background, and the status bar icons follow that color's lightness.
                if (alpha < 100) {
                    val bgOverlay = activity.findViewById<View>(R.id.edit_activity_root)
                    val semiTransparent = ColorUtils.setAlphaComponent(appBgColor, 240)
                    bgOverlay.setBackgroundColor(semiTransparent)
                    val isLight = semiTransparent.isLight()
                    val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                    controller.isAppearanceLightStatusBars = isLight
                } else {
                    val fromAlarm = activity.intent.getBooleanExtra("extra_alarm_did_tap", false)
                    // Here the current light status bar flag is inverted instead of being derived
                    // from the app color.
                    if (widgetId > 0 || fromAlarm) {
                        // Opened from a widget or an alarm: flip the current status bar appearance
                        val windowSystemBar = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                        val wasLightStatus = windowSystemBar.isAppearanceLightStatusBars
                        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                        controller.isAppearanceLightStatusBars = !wasLightStatus
                    } else {
                        val isLight = appBgColor.isLight()
                        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                        controller.isAppearanceLightStatusBars = isLight
                    }
                }

                (activity.noteCard?.parent as? ViewGroup)?.rotation = (activity.weeItem?.angle ?: 0).toFloat()
                // The card must have at least one child, because first() throws on an empty list.
                // That first child gets the topper shade of the note color.
                val cardContainer = activity.noteCard?.let { card -> card.children.first() }
                val savedPrefs = activity.getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE)
                val itemBgColor = activity.weeItem?.bgColor
                // The item's own color wins. Without an item, the last used note color from
                // preferences is taken, and #FFD200 is used when neither parses.
                val noteColor = if (itemBgColor != null) {
                    itemBgColor.parseToColorInt("#FFD200")
                } else {
                    val fallbackRgb = "#FFD200"
                    savedPrefs.getString("key_last_note_color", fallbackRgb)?.parseToColorInt(fallbackRgb)
                            ?: fallbackRgb.parseToColorInt(fallbackRgb)
                }
                cardContainer?.setBackgroundColor(noteColor.getTopperColor(false))
                activity.noteCard?.setCardBackgroundColor(noteColor)
                if (activity.weeItem != null) {
                    val imageData = activity.weeItem?.bgImageData
                    if (imageData != null) {
                        activity.backgroundImage?.visibility = View.VISIBLE
                        activity.backgroundImage?.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.size))
                    }
                }
                // The item alpha is a percentage, so 60 becomes 0.6f for both the card and the
                // notch image.
                val cardAlpha = (activity.weeItem?.alpha ?: 100).toFloat() / 100f
                activity.noteCard?.alpha = cardAlpha
                (activity.noteCard?.parent as? ConstraintLayout)?.findViewById<ImageView>(R.id.sticky_note_notch_base_image)?.alpha = cardAlpha
                val bgTheme = activity.weeItem?.bgTheme ?: 0
                // The second argument is true for every theme other than 0 and 1.
                activity.applyBackgroundStyle(bgTheme, bgTheme != 0 && bgTheme != 1)

                val indicator = activity.findViewById<ImageView>(R.id.note_type_indicator)
                // Without an item, the resource id is 0.
                indicator.setImageResource(activity.weeItem?.let { it.holder.getHolderResource() } ?: 0)

                // Restore saved drawing
                activity.drawView?.let { view ->
                    val drawData = activity.weeItem?.drawData
                    // hasExtra is set only when the stored bytes decode to a bitmap. Missing or
                    // undecodable data leaves the draw view untouched.
                    val bitmap = if (drawData != null) {
                        BitmapFactory.decodeByteArray(drawData, 0, drawData.size)
                    } else {
                        null
                    }
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap)
                        view.hasExtra = true
                    }
                }
                activity.noteEditText?.setText(activity.weeItem?.text)
                activity.noteEditText?.applyFontWithStyle((activity.weeItem?.font ?: 0).getFontResource(), activity.weeItem?.fontStyle ?: 0)
                // Text color defaults to black and text size defaults to 16 sp when the item or
                // its values are missing.
                activity.noteEditText?.setTextColor(activity.weeItem?.textColor?.parseToColorInt("#000000") ?: Color.BLACK)
                activity.noteEditText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, (activity.weeItem?.textSize ?: 16).toFloat())
                val align = activity.weeItem?.textAlign ?: 0
                // The horizontal gravity from textAlign is combined with TOP, so text always
                // starts at the top of the field.
                activity.noteEditText?.gravity = align.getTextGravity() or (Gravity.TOP)

                val shadowTop = activity.findViewById<View>(R.id.shadow_top)
                val shadowBottom = activity.findViewById<View>(R.id.shadow_bottom)
                val listener = ScrollChangeListener(shadowTop, shadowBottom)
                activity.noteEditText?.setOnScrollChangeListener(listener)
                // The runnable is posted so that it runs after the edit text has been laid out.
                activity.noteEditText?.post(ScrollRunnable(activity, shadowTop, shadowBottom, 6))

                // handle password
                if ((activity.weeItem?.password ?: "").isNotEmpty()) {
                    activity.noteEditText?.visibility = View.GONE
                    activity.drawView?.visibility = View.GONE
                    activity.menuOpen = true
                }

                // Inflate bottom toolbar (AsyncLayoutInflater is not on the class path, so it is
                // inflated here and handed to the same listener)
                val toolbarParent = activity.findViewById<ViewGroup>(R.id.main_activity_toolbar_bottom)
                // The toolbar is inflated with attachToRoot set to false, and its parent is passed
                // to the listener together with the view.
                ToolbarInflateListener(activity).onInflateFinished(
                        LayoutInflater.from(activity).inflate(R.layout.edit_toolbar_bottom_layout, toolbarParent, false),
                        R.layout.edit_toolbar_bottom_layout,
                        toolbarParent)
            }

            1 -> {
                // The Int selects a share menu entry: 0 only hides popups, 1 shares text, 2 shares
                // the drawing and 3 shares the whole note. Other values do nothing.
                val insetTypes = p1 as Int
                when (insetTypes) {
                    0 -> activity.hidePopups()
                    1 -> {
                        activity.shareDialog?.let { dialog ->
                            val text = activity.noteEditText?.text?.toString() ?: ""
                            // Fall back to the system share sheet
                            if (!dialog.validateNotEmpty(text)) {
                                // This path runs when validateNotEmpty returns false. It sends the
                                // text as plain text through ACTION_SEND.
                                val intent = Intent()
                                intent.action = Intent.ACTION_SEND
                                intent.type = "text/plain"
                                intent.putExtra(Intent.EXTRA_TEXT, text)
                                dialog.context.startActivity(intent)
                            }
                        }
                        activity.hidePopups()
                    }
                    2 -> {
                        val drawView = activity.drawView
                        // A bitmap is drawn only when the draw view has content. It must be laid
                        // out with a non-zero size, because createBitmap rejects a zero width or
                        // height. Otherwise shareBitmap receives null.
                        if (drawView != null && drawView.hasContent()) {
                            activity.drawView?.let { view ->
                                val drawBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                                drawBitmap.setHasAlpha(true)
                                view.draw(Canvas(drawBitmap))

                                activity.shareBitmap(drawBitmap, false)
                            }
                        } else {
                            activity.shareBitmap(null, false)
                        }
                        activity.hidePopups()
                    }
                    // The card's parent is rendered rather than the card alone, and the second
                    // argument to shareBitmap is true here.
                    3 -> {
                        (activity.noteCard?.parent as? ViewGroup)?.let { parent ->
                            val noteBitmap = Bitmap.createBitmap(parent.width, parent.height, Bitmap.Config.ARGB_8888)
                            noteBitmap.setHasAlpha(true)
                            parent.draw(Canvas(noteBitmap))

                            activity.shareBitmap(noteBitmap, true)
                        }
                        activity.hidePopups()
                    }
                }
            }

            2 -> {
                val paletteInfo = p1 as DecorInfo
                // Branches are checked in order, so ids 0 and -1 are handled before any comparison
                // with the current style. Picking the style that is already active does nothing.
                when (paletteInfo.id) {
                    0 -> {
                        activity.clearBackgroundImage()
                        activity.applyNoteColor(paletteInfo.color)
                    }
                    -1 -> activity.showPopup(activity.popupStylesPicker)
                    activity.backgroundStyle.id -> {}
                    else -> {
                        // An existing background image is marked as changed and cleared by a Coil
                        // request with null data aimed at the image view, before the new style is
                        // applied.
                        if (activity.backgroundImage?.drawable != null) {
                            activity.backgroundImageChanged = true
                            activity.backgroundImage?.let { image ->
                                // Clear the current background image
                                val imageLoader = Coil.imageLoader(image.context)
                                val request = ImageRequest.Builder(image.context)
                                        .data(null)
                                        .target(image)
                                        .build()
                                imageLoader.enqueue(request)
                            }
                        }
                        activity.applyBackgroundStyle(paletteInfo.id, true)
                    }
                }
            }

            3 -> {
                val hsvValue = p1 as FloatArray
                val actualColor = Color.HSVToColor(hsvValue)
                // The first picker entry holds the custom color, so it is updated and redrawn at
                // position 0. A non-empty dataSet is required, because first() throws on an empty
                // one.
                activity.backgroundPicker?.adapter?.let { pickerAdapter ->
                    pickerAdapter.dataSet.first().color = actualColor
                    pickerAdapter.notifyItemChanged(0)
                }
                activity.applyNoteColor(actualColor)
            }

            else -> {
                val isKeyboardOpen = p1 as Int?
                val isPremiumUser = activity.realmManager.isPremium()

                var isKeyboardVisible = true
                // The styles toolbar is shown only for a value of 0 from a non-premium user. For
                // example, null or 1 leaves keyboardShown true and hides the toolbar.
                if (isKeyboardOpen != null && isKeyboardOpen == 0 && !isPremiumUser) {
                    isKeyboardVisible = false
                }
                activity.keyboardShown = isKeyboardVisible
                activity.stylesToolbar?.visibility = if (!isKeyboardVisible) View.VISIBLE else View.GONE

                // Ads load only when the screen was opened with a widget id and the toolbar branch
                // above made keyboardShown false.
                if (activity.intent.getIntExtra("extra_widget_id", 0) > 0 && !activity.keyboardShown) {
                    val adView = activity.findViewById<AdView>(R.id.notes_edit_ad_banner)
                    activity.loadAds(adView!!, null)
                }
            }
        }
    }
}
