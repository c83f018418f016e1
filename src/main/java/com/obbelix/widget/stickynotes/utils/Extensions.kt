/*
 * Top-level extensions used across the app: colour parsing and shading, bitmap encoding, keyboard
 * and view helpers, credential checks, a one-time import from an older SQLite store, reminder
 * alarms, ads, and mostly the building of home-screen widget RemoteViews. Widget refreshes start
 * from the widget-data preferences, which map a widget id string to an item id string.
 * updateAllWidgets and updateWidgetsCommonIfNeeded pass each pair to updateWidgetsCommon, which
 * resolves the widget type and calls getRemoteViewsFor. That dispatcher calls the note, folder and
 * folder-contents builders, which size text bitmaps with getWidgetSize, calcWidgetColumns and
 * getRotatedSize. The WeeItem helpers at the end keep inherited locks, trash state, reminders and
 * primary keys consistent across a folder's subtree.
 */
package com.obbelix.widget.stickynotes.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Layout
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.StyleSpan
import android.util.Patterns
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.toColorInt
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.obbelix.widget.stickynotes.ActivityEdit
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.StoreActivity
import com.obbelix.widget.stickynotes.ActivityWidgetHelper
import com.obbelix.widget.stickynotes.AlarmReceiver
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.LegacyItem
import com.obbelix.widget.stickynotes.data.LegacySQLiteHelper
import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.data.WeeItem

import io.realm.Sort

import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.Locale


import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

import org.bson.types.ObjectId

/**
 * Parses with Color.parseColor rules, which accept #RRGGBB, #AARRGGBB and a few colour names.
 * Anything else, such as "#FFF", throws and falls back to the grey #777777.
 */
fun String.getIntColor(): Int {
    return try {
        this.toColorInt()
    } catch (e: Exception) {
        "#777777".toColorInt()
    }
}

/**
 * Defers the scroll with post so it runs from the view's message queue, after any pending layout,
 * when the layout manager can place the item. itemWidthDimen is a dimension resource id, not a
 * pixel value.
 */
fun RecyclerView.scrollToCenterOf(position: Int, itemWidthDimen: Int) {
    this.post { runScrollToCenterOf(this, position, itemWidthDimen) }
}

/**
 * The offset is half the display width minus half the item width, which puts the item's centre on
 * the screen's centre. Example: a 1080 px display and a 200 px item give 540 - 100 = 440 px from
 * the left edge. The offset is measured against the display width, not the RecyclerView's width.
 * The layout manager must be a GridLayoutManager, or the cast throws.
 */
private fun runScrollToCenterOf(recyclerView: RecyclerView, position: Int, itemWidthDimen: Int) {
    val displayMetrics = recyclerView.context.resources.displayMetrics
    val width = displayMetrics.widthPixels
    val middle = width / 2
    val itemWidth = recyclerView.context.resources.getDimension(itemWidthDimen)
    middle.minus(itemWidth / 2).let {
        val layoutManager = recyclerView.layoutManager as GridLayoutManager
        layoutManager.scrollToPositionWithOffset(position, it.toInt())
    }
}

/**
 * Counts a colour as light when its relative luminance, from 0 for black to 1 for white, is above
 * 0.35. Example: #FFD200 has a luminance of about 0.67 and counts as light; #777777 is about 0.18
 * and does not.
 */
fun Int.isLight(): Boolean {
    val threshold = .35
    val luminance = Color.luminance(this)
    return luminance > threshold
}

/**
 * Uses the same 0.35 cutoff to choose black text on light colours and white on dark ones. For
 * example, #FFD200 gets black and #777777 gets white.
 */
fun Int.getContrastColor() = if (isLight()) Color.BLACK else Color.WHITE

/**
 * Derives a slightly shifted shade in HSV space, used for the note's top strip and the back of
 * folder icons. Greys (saturation 0) only change brightness: black is raised by 0.03, and any
 * other grey is lowered by 0.03, or by 0.09 with darker. Other non-black colours gain 0.07
 * saturation, or 0.14 with darker along with 0.01 less brightness. Fully saturated colours turn
 * their hue by 2 degrees instead. Example: white has value 1, so it becomes 0.97, about #F7F7F7.
 */
fun Int.getTopperColor(darker: Boolean = false): Int {
    val hsv = FloatArray(3)
    Color.colorToHSV(this, hsv)
    if (hsv[1] == 0f) {
        if (hsv[2] == 0f) {
            hsv[2] += .03f
            return Color.HSVToColor(hsv)
        } else {
            hsv[2] -= .03f
            if (darker) hsv[2] -= .06f
            return Color.HSVToColor(hsv)
        }
    } else {
        if (hsv[2] == 0f) {
            hsv[2] += .03f
            return Color.HSVToColor(hsv)
        } else {
            if (darker) hsv[2] -= .01f
            // A fully saturated colour such as #FFD200 (saturation 1) cannot gain saturation, so
            // its hue shifts instead, from about 49 to about 47.
            if (hsv[1] < 1f) {
                hsv[1] += .07f
                if (darker) hsv[1] += .07f
                return Color.HSVToColor(hsv)
            } else {
                // A hue of 0 is raised rather than lowered, so the hue never drops below 0.
                if (hsv[0] == 0f)
                    hsv[0] += 2f
                else
                    hsv[0] -= 2f
                return Color.HSVToColor(hsv)
            }
        }
    }
}

fun Int.toColorStateList(): ColorStateList = ColorStateList.valueOf(this)

/**
 * Unparsable strings fall back to the yellow #FFD200 here, not to the grey that getIntColor uses.
 */
fun String.toColorStateList(): ColorStateList {
    val color = try {
        this.toColorInt()
    } catch (e: Exception) {
        "#FFD200".toColorInt()
    }
    return ColorStateList.valueOf(color)
}

/**
 * Parses the same way as toColorStateList but returns the int and lets the caller pick the
 * fallback. Text colours pass "#000000", so an unparsable value renders black.
 */
fun String.parseToColorInt(defColor: String = "#FFD200"): Int {
    return try {
        this.toColorInt()
    } catch (e: Exception) {
        defColor.toColorInt()
    }
}

/**
 * Formats an opaque ARGB int as #RRGGBB. toHexString gives eight digits when alpha is 0x10 or
 * more, and substring(2) drops the two alpha digits. Example: 0xFFFFD200 gives "ffffd200", then
 * "ffd200", then "#FFD200".
 */
fun Int.getHEXString(): String {
    return Integer.toHexString(this).substring(2).uppercase(Locale.ROOT).let {
        "#$it"
    }
}

/**
 * Renders the drawable into an RGB_565 bitmap, which keeps no alpha, and compresses it as a JPEG
 * at quality 50.
 */
fun Drawable.toByteArray(): ByteArray {
    val bitmap: Bitmap = this.toBitmap(config = Bitmap.Config.RGB_565)
    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
    return stream.toByteArray()
}

/**
 * PNG is lossless, keeps transparency and ignores the quality argument. JPEG drops alpha and uses
 * quality 80.
 */
fun Bitmap.toByteArray(withAlpha: Boolean = false): ByteArray {
    val stream = ByteArrayOutputStream()
    val format = if (withAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    compress(format, 80, stream)
    return stream.toByteArray()
}

/**
 * Returns null when the bytes are not a decodable image. The widget builders test the result
 * before showing an image view.
 */
fun ByteArray.toBitmap(): Bitmap? {
    return BitmapFactory.decodeByteArray(this, 0, this.size)
}

/**
 * Canvas(bitmap) requires a mutable bitmap; the view draws its current content into it.
 */
fun Bitmap.drawCanvas(view: View) {
    val canvas = Canvas(this)
    view.draw(canvas)
}

/**
 * Captures the view at its current width and height and hands the bitmap to the callback
 * synchronously, before returning. Bitmap.createBitmap throws when either size is 0, as it is
 * before the view has been laid out. Without alpha it uses RGB_565, which needs half the memory of
 * ARGB_8888.
 */
fun View.getScreenShot(withAlpha: Boolean = false, callback: (Bitmap) -> Unit) {
    val bitmap = Bitmap.createBitmap(
        width,
        height,
        if (withAlpha) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
    )
    bitmap.setHasAlpha(withAlpha)
    bitmap.drawCanvas(this)
    callback(bitmap)
}

/**
 * Appends to list, depth first, each folder in this tree that is not trashed, not in selected and
 * not below a selected folder; a selected folder's subtree is never entered. The container of the
 * first selected item is not added, but its subfolders are still searched. Example: the roots are
 * A and D, A holds B and C, and B is selected. A is skipped as B's container, B is skipped, C is
 * added, then D, giving [C, D].
 */
fun List<WeeItem>.loadSubFoldersInto(
    list: MutableList<WeeItem>,
    selected: List<WeeItem>
) {
    for (folder in this) {
        if (!folder.isFolder) continue
        if (folder.dateDeleted != null) continue
        if (selected.contains(folder)) continue
        if (folder != selected.firstOrNull()?.container) {
            list.add(folder)
        }
        folder.contents.toList()
            .loadSubFoldersInto(list = list, selected = selected)
    }
}

/**
 * The style code goes through getFontStyle (1 bold, 2 italic, 3 both, anything else normal). A
 * resId of 0 or an unloadable id gives a styled default typeface.
 */
@SuppressLint("WrongConstant")
fun TextView.applyFontWithStyle(
    resId: Int,
    style: Int
) {
    this.typeface = Typeface.create(this.context?.getTypeFace(resId), style.getFontStyle())
}

/**
 * Only VISIBLE counts as shown, so both GONE and INVISIBLE become VISIBLE.
 */
fun View.toggleVisibility() {
    if (visibility == View.VISIBLE) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
    }
}

/**
 * Clears focus first so no field keeps it. It then asks the input method to hide the keyboard for
 * this view's window.
 */
fun View.hideKeyboard(context: Context) {
    clearFocus()
    val inputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Requests focus before calling showSoftInput, because the input method shows the keyboard for the
 * view that has focus.
 */
fun View.showKeyboard(context: Context) {
    requestFocus()
    val inputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(
        this,
        0
    )
}

/**
 * Makes the status and navigation bars transparent. The light-appearance flag of each bar is read
 * and written back unchanged, so icon colours stay as they were.
 */
fun Activity.setSystemBarsTransparent() {
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    var isLight = WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars
    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = isLight
    isLight =
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars
    WindowInsetsControllerCompat(
        window,
        window.decorView
    ).isAppearanceLightNavigationBars = isLight
}

/**
 * Returns Typeface.DEFAULT for ids of 0 or below, for a null resources object, and when loading
 * throws, for example for an id that is not a font. getFontResource returns 0 for unknown font
 * codes.
 */
fun Context.getTypeFace(resId: Int): Typeface {
    return if (resId > 0) {
        try {
            this.resources?.getFont(resId) ?: Typeface.DEFAULT
        } catch (e: Exception) {
            Typeface.DEFAULT
        }
    } else Typeface.DEFAULT
}

//newColorStr must be HEX format
fun Context.updateLastUsedColors(newColorStr: String, key: String) {
    // Uses the same file as getSharedPrefsV6. key holds a comma-separated list of recent colours,
    // newest first, and keyLastColor holds the single latest colour.
    val sp = getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE)
    // This is the default list when nothing is stored yet. The text and pen keys keep it; the
    // other three keys replace it below.
    var defValue = "#000000,#0000B3,#00802B,#E60000,#FFBF00,#FFFFFF"
    var keyLastColor = ""

    // Only these five keys are handled. Any other key returns without writing anything.
    when (key) {
        "sd_last_colors" -> {
            keyLastColor = "key_last_note_color"
            defValue = "#FFD200,#4EDBFE,#72FD72,#FE7EA5,#C1C1C1,#C07DFD"
        }

        "sd_last_colors_app_bg" -> {
            keyLastColor = "key_app_bg_color"
            defValue = "#CCCCCC,#FF9800,#88C440,#00BBD5,#9C1AB1,#777777"
        }

        "sd_last_colors_folder" -> {
            keyLastColor = "key_last_folder_color"
            defValue = "#FEDF7A,#B0DCE8,#96E996,#F0A8BE,#A6A6A6,#CDB0E8"
        }

        "sd_last_colors_text" -> {
            keyLastColor = "key_last_text_color"
        }

        "sd_last_colors_pen" -> {
            keyLastColor = "key_last_pen_color"
        }

        else -> return
    }

    // Retrieve existing colors from SharedPreferences
    val currentColors = sp.getString(key, defValue)?.split(",") ?: return

    // Convert the list to a mutable list
    val mutableList = currentColors.toMutableList()

    // Keeps a move-to-front list of fixed length: an existing colour moves to position 0, and a
    // new one is inserted at 0 while the oldest is dropped. Example: with the note defaults,
    // "#72FD72" gives "#72FD72,#FFD200,#4EDBFE,#FE7EA5,#C1C1C1,#C07DFD", while "#123456" pushes
    // out "#C07DFD". Matching is exact, so "#ffd200" counts as a new colour.
    if (mutableList.contains(newColorStr)) {
        mutableList.remove(newColorStr)
        mutableList.add(0, newColorStr)

    } else {
        // Remove the last color
        mutableList.removeLast()
        mutableList.add(0, newColorStr)

    }
    // Join the modified list back into a single string
    val updatedColorsStr = mutableList.joinToString(",")

    // Save the updated colors to SharedPreferences
    sp.edit()
        .putString(key, updatedColorsStr)
        .putString(keyLastColor, newColorStr)
        .apply()
}

fun Context.verifyCredentials(
    email: String?,
    pass: String?,
    confirm: String? = null
): String? {
    if (email != null && pass != null) {
        if (email.trim().isEmpty() || pass.trim().isEmpty()) {
            return getString(R.string.toast_empty_fields)
        } else if (email.contains(" ") || pass.contains(" ")) {
            return getString(R.string.toast_contain_spaces)
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return getString(R.string.toast_invalid_email)
        } else if (pass.length < 6 || pass.length > 128) {
            return getString(R.string.toast_password_length)
        } else if (pass != confirm && confirm != null) {
            return getString(R.string.toast_password_dont_match)
        }
    } else return getString(R.string.toast_empty_fields)

    return null //success
}

/**
 * Returns the message for the first failed check, or null. A null email and a blank one both get
 * the enter-your-email message; spaces and the email pattern are checked next.
 */
fun Context.verifyEmail(
    email: String?
): String? {
    return if (email == null) {
        getString(R.string.enter_your_email)
    } else if (email.trim().isEmpty()) {
        getString(R.string.enter_your_email)
    } else if (email.contains(" ")) {
        getString(R.string.toast_contain_spaces)
    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        getString(R.string.toast_invalid_email)
    } else null
}

/**
 * Opens the main preferences file. updateLastUsedColors opens the same file by name, and
 * getSubscriptionStatus reads from it.
 */
fun Context.getSharedPrefsV6(): SharedPreferences {
    return getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE)
}

/**
 * Maps widget ids, stored as string keys, to the id string of the item each widget shows.
 * updateAllWidgets and updateWidgetsCommonIfNeeded read it.
 */
fun Context.getSharedPrefsWidgetDataNew(): SharedPreferences {
    return getSharedPreferences("sp_widget_data_1", Context.MODE_PRIVATE)
}

/**
 * Reads every row of the older store's "prefs" table into LegacyItem objects, each with a new
 * ObjectId. Returns null, leaving the database in place, when the store cannot be opened, is null,
 * cannot be queried or has a version below 4. After a full read it closes the cursor and database,
 * deletes the database "myDB" and returns the items. If a later step throws, it closes whatever is
 * open and returns the rows read so far, deleting nothing.
 */
fun Context.tryImportSQLite(): List<LegacyItem>? {
    val items = mutableListOf<LegacyItem>()
    // These are declared outside the try so the outer catch can close whichever of the two was
    // opened.
    var openCursor: Cursor? = null
    var openDb: SQLiteDatabase? = null
    try {
        println("trying to open sqlite...")
        val legacySqlite = try {
            LegacySQLiteHelper(this).getDb()
        } catch (e: Exception) {
            println("db is not a valid sqlite")
            return null
        }
        if (legacySqlite == null) {
            println("db null")
            return null
        }
        openDb = legacySqlite
        println("opened imported sqlite. trying to query...")
        val query = try {
            legacySqlite.query("prefs", null, null, null, null, null, null)
        } catch (e: Exception) {
            println("exception: ${e.message}")
            legacySqlite.close()
            return null
        }
        openCursor = query
        // The version is checked only after the query has opened, so both the cursor and the
        // database are closed before returning null.
        if (legacySqlite.version < 4) {
            query.close()
            legacySqlite.close()
            return null
        }

        if (query.moveToFirst()) {
            println("importing ${query.count} items...")
            do {
                var item: LegacyItem
                // Each column is read inside its own try. getColumnIndexOrThrow throws for a
                // column the older schema lacks, and the field then gets a default. The creation
                // time falls back to now and is reused as the default for the modified time and
                // the order.
                val creationDate = try {
                    query.getLong(query.getColumnIndexOrThrow("creationdate"))
                } catch (e: Exception) {
                    System.currentTimeMillis()
                }
                with(query) {
                    item = LegacyItem(
                        _id = ObjectId(),
                        dateCreated = creationDate,
                        isFolder = try {
                            // The is_dummy column is taken as the folder flag, with 0 when the
                            // column is absent.
                            query.getInt(query.getColumnIndexOrThrow("is_dummy"))
                        } catch (e: Exception) {
                            0
                        },
                        dateModified = try {
                            getLong(getColumnIndexOrThrow("lastmodified"))
                        } catch (e: Exception) {
                            creationDate
                        },
                        textFont = try {
                            getInt(getColumnIndexOrThrow("textfont"))
                        } catch (e: Exception) {
                            0
                        },
                        noteAlpha = try {
                            getInt(getColumnIndexOrThrow("notealpha"))
                        } catch (e: Exception) {
                            255
                        },
                        folderId = try {
                            getLong(getColumnIndexOrThrow("folderid"))
                        } catch (e: Exception) {
                            -1
                        },
                        orderMillis = try {
                            getLong(getColumnIndexOrThrow("orderby"))
                        } catch (e: Exception) {
                            creationDate
                        },
                        password = try {
                            // Nullable text and blob columns are tested with isNull first, so an
                            // SQL NULL stays null.
                            getColumnIndexOrThrow("ljnvdlijn").let {
                                if (isNull(it)) null else getString(it)
                            }
                        } catch (e: Exception) {
                            null
                        },
                        text = try {
                            getColumnIndexOrThrow("notetext").let {
                                if (isNull(it)) null else getString(it)
                            }
                        } catch (e: Exception) {
                            null
                        },
                        textSize = try {
                            getInt(getColumnIndexOrThrow("textsize"))
                        } catch (e: Exception) {
                            18
                        },
                        textColor = try {
                            // Stored colour codes are shifted down by one, so a stored 3 becomes
                            // 2; a missing column gives 0. The pen colour below is read the same
                            // way.
                            getInt(getColumnIndexOrThrow("textcolor")) - 1
                        } catch (e: Exception) {
                            0
                        },
                        textAlign = try {
                            getInt(getColumnIndexOrThrow("textalign"))
                        } catch (e: Exception) {
                            51
                        },
                        themeBG = try {
                            getInt(getColumnIndexOrThrow("bg"))
                        } catch (e: Exception) {
                            0
                        },
                        themeHolder = try {
                            getInt(getColumnIndexOrThrow("holder"))
                        } catch (e: Exception) {
                            0
                        },
                        angle = try {
                            getInt(getColumnIndexOrThrow("noteangle"))
                        } catch (e: Exception) {
                            0
                        },
                        imageData = try {
                            getColumnIndexOrThrow("imagedata").let {
                                if (isNull(it)) null else getBlob(it)
                            }
                        } catch (e: Exception) {
                            null
                        },
                        penThickness = try {
                            getInt(getColumnIndexOrThrow("penthikness"))
                        } catch (e: Exception) {
                            4
                        },
                        penColor = try {
                            getInt(getColumnIndexOrThrow("pencolor")) - 1
                        } catch (e: Exception) {
                            0
                        },
                        lastTool = try {
                            getInt(getColumnIndexOrThrow("lastusedtool"))
                        } catch (e: Exception) {
                            0
                        },
                        dateDeleted = try {
                            getLong(getColumnIndexOrThrow("datedeleted"))
                        } catch (e: Exception) {
                            0
                        },
                        dateReminder = try {
                            getLong(getColumnIndexOrThrow("datereminder"))
                        } catch (e: Exception) {
                            0
                        },
                        widgetId = try {
                            getInt(getColumnIndexOrThrow("widgetid"))
                        } catch (e: Exception) {
                            0
                        }
                    )

                }
                items.add(item)
            } while (query.moveToNext())
        }
        query.close()
        legacySqlite.close()
        // The old database is deleted only after every row has been read and both handles closed.
        // The printed value is deleteDatabase's result.
        println("legacy db deleted after import: ${deleteDatabase("myDB")}")
        return items
    } catch (e: Exception) {
        println("Could not import data from legacy database")
        openCursor?.close()
        openDb?.close()
        return items
    }
}

/**
 * On Android 13 and later, when notifications are not allowed, it shows a toast, starts a
 * permission request with request code 1 and returns false. The user's answer arrives later, so
 * the caller has to try again afterwards. Older versions need no runtime permission and always get
 * true.
 */
fun Activity.checkPermissions(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT
            ).show()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            return false
        }
    }
    return true
}

/**
 * Schedules an exact RTC_WAKEUP alarm that broadcasts to AlarmReceiver at date, carrying the item
 * id, the note text and the creation millis. Returns false without scheduling when date is not
 * after now, when the notification permission is missing, or when exact alarms are not allowed. In
 * that last case it also opens the system screen for granting exact alarms.
 */
fun Activity.scheduleNotification(
    date: Date,
    itemId: String,
    text: String?,
    creationDate: Long?
): Boolean {
    if (date.time > System.currentTimeMillis()) {
        // The reminder time is in the future, schedule the notification
        // Check notification permissions (needed on Android 13 and above)
        if (!checkPermissions()) return false
        getSystemService(Context.ALARM_SERVICE).let {
            val alarmManager = it as? AlarmManager

            // canScheduleExactAlarms reports whether exact alarms are allowed for this app;
            // without that permission setExact is not permitted. The user is sent to the settings
            // screen, and the call reports failure.
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                Toast.makeText(
                    this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT
                ).show()
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
                return false
            }

            val intent = Intent(this, AlarmReceiver::class.java).apply {
                putExtra("extra_item_id", itemId)
                putExtra("extra_note_content", text)
                putExtra("extra_item_creation_millis", creationDate)
            }
            // The request code is taken from the note's id, so each note has its own alarm: a
            // second reminder of the same note replaces this one, because FLAG_UPDATE_CURRENT
            // reuses the match and overwrites its extras. cancelPendingNotificationIfNeeded
            // rebuilds exactly this code and component to find the alarm again.
            val pendingIntent = PendingIntent.getBroadcast(
                this, itemId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT
                        or PendingIntent.FLAG_IMMUTABLE
            )

            alarmManager?.setExact(
                AlarmManager.RTC_WAKEUP, date.time, pendingIntent
            )
            println("notif scheduled")

        }
        return true
    } else {
        // The reminder time is in the past
        return false
    }
}

/**
 * Removes every notification this app has posted.
 */
fun Context.clearNotificationBadge() {
    getSystemService(Context.NOTIFICATION_SERVICE).let {
        (it as? NotificationManager)?.cancelAll()
    }
}

/**
 * Opens StoreActivity with a scene transition built from this activity.
 */
fun Activity.opensStore() {
    val intent = Intent(this, StoreActivity::class.java)
    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this)
    startActivity(intent, options.toBundle())
}

/**
 * Loads a banner into adView while a local image is shown in its place. The ad view starts fully
 * transparent and fades in over 300 ms only after an ad loads, while the local image fades out in
 * 100 ms. On failure the ad view stays transparent and the local image fades back to full opacity.
 * The alpha checks skip an animation when the image is already in the wanted state, and a null
 * localAds is ignored.
 */
fun Context.loadAds(adView: AdView, localAds: ImageView?) {
    adView.alpha = 0f
    val adRequest = AdRequest.Builder().build()
    // MobileAds.initialize runs on every call. The request is only sent by loadAd at the end,
    // after the listener is in place.
    MobileAds.initialize(this)
    adView.adListener = object : AdListener() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            super.onAdFailedToLoad(adError)
            println("filed to load ad : ${adError.message}")

            if ((localAds?.alpha ?: 1f) < 1f) localAds?.animate()?.alpha(1f)?.setDuration(100)
                ?.start()
            adView.alpha = 0f
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            if ((localAds?.alpha ?: 0f) > 0f)
                localAds?.animate()?.alpha(0f)?.setDuration(100)
                    ?.start()

            adView.alpha = 0f
            adView.animate().alpha(1f).setDuration(300).start()
        }
    }
    adView.loadAd(adRequest)
}

/**
 * Returns the status string stored in the main preferences, or the fixed default string when none
 * is stored.
 */
fun Context.getSubscriptionStatus(): String {
    return getSharedPrefsV6().getString(
        "gfhdy675yrhd7sjhsikf849fkf049k",
        "bnnkjvsdlkvf89vsjos908vcjsojv90"
    ) ?: "bnnkjvsdlkvf89vsjos908vcjsojv90"
}

/**
 * Renders the note's text with its font, style, colour, size and alignment into a transparent
 * ARGB_8888 bitmap sized to the widget, for an ImageView. Widget sizes from getWidgetSize are in
 * dp and are multiplied by density to get pixels. Returns null when the layout or bitmap cannot be
 * built, or when the height reaches the screen height; the callers then fall back to a TextView.
 */
fun Context.getTextBitmap(
    item: WeeItem,
    wId: Int,
    isFolderWidget: Boolean = false
): Bitmap? {
    // The text size is stored in sp. applyDimension converts it to pixels with the user's font
    // scale, so it matches a TextView given the same sp value.
    val textSizePx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        item.textSize.toFloat(), resources.displayMetrics
    )
    // Measure the text
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = item.getStyledTypeface(this@getTextBitmap)
        style = Paint.Style.FILL
        color = item.textColor.parseToColorInt(defColor = "#000000")
        textSize = textSizePx
    }
    val scale = resources.displayMetrics.density
    // For a themed background this is the drawable's own left plus right padding, plus 10 dp
    // outside folder widgets. It is 0 for plain backgrounds or when the drawable cannot be read.
    // Example: 20 px of padding per side at density 3 gives 40 + 30 = 70 px for a note widget.
    val bgHorizontalPadding =
        if (item.bgTheme > 1) {
            try {
                val rect = Rect()
                ContextCompat.getDrawable(this, item.bgTheme.getBGResource())?.getPadding(rect)
                (abs(rect.left) + abs(rect.right)) + if (isFolderWidget) 0 else (10 * scale).toInt()
            } catch (e: Exception) {
                0
            }
        } else 0
    val widgetSize = getWidgetSize(wId)
    val maxWidth =
        if (isFolderWidget) {
            // In a folder widget a note gets one cell: the widget width in pixels divided by the
            // column count. Example: 300 dp at density 3 with 3 columns gives 300 px per cell. A
            // plain note then gets 300 - 30 - 48 - 48 = 174 px, and a themed one gets 300 minus
            // its background padding minus 96 px.
            val columns = calcWidgetColumns(wId)
            val rectWidth = widgetSize.width * scale / columns
            if (item.hasCustomTheme()) {
                val internalPadding = (2 * 16) * scale
                (rectWidth - bgHorizontalPadding - internalPadding).toInt()
            } else {
                val internalPadding = 16 * scale
                (rectWidth - 10 * scale - internalPadding - internalPadding).toInt()
            }
        } else {
            // Plain notes subtract 30 dp and themed notes subtract their background padding. The
            // padding is subtracted only when the width exceeds it, so the result never goes
            // negative.
            val horizontalPadding =
                if (item.hasCustomTheme()) bgHorizontalPadding else (30 * scale).toInt()

            val wWidth = widgetSize.width * scale

            (if (wWidth > horizontalPadding) wWidth - horizontalPadding else wWidth).toInt().let {
                // For a rotated note the width comes from getRotatedSize, the box that still fits
                // inside the widget once rotated. Example: a 200 dp wide widget at 5 degrees
                // leaves about 184 dp.
                if (item.angle != 0) {
                    (item.angle.getRotatedSize(widgetSize).width * scale)
                        .let { rotatedWidth ->
                            (if (rotatedWidth > horizontalPadding) rotatedWidth - horizontalPadding else rotatedWidth).toInt()
                        }
                } else it
            }
        }
    // Alignment codes: 1 is centre, 2 is opposite (right in left-to-right text), and anything else
    // is normal.
    val textAlignment = when (item.textAlign) {
        1 -> Layout.Alignment.ALIGN_CENTER
        2 -> Layout.Alignment.ALIGN_OPPOSITE
        else -> Layout.Alignment.ALIGN_NORMAL
    }
    val textLayout = try {
        StaticLayout.Builder.obtain(
            item.text,
            0,
            item.text.length,
            paint,
            maxWidth
        ).setAlignment(textAlignment)
            .build()
    } catch (e: Exception) {
        return null
    }
    // Folder cells are drawn as squares of the cell width. A single-note bitmap is as tall as the
    // laid-out text.
    val heightPixels =
        if (isFolderWidget) maxWidth else textLayout.height

    // Returns null for a bitmap as tall as the screen or taller, which sends the caller down the
    // TextView path.
    if (heightPixels >= resources.displayMetrics.heightPixels) {
        return null // too large
    }

    // createBitmap throws for a width or height of 0 or less, for example when the size options
    // are missing, and that case also returns null.
    val image = try {
        Bitmap.createBitmap(
            maxWidth,
            heightPixels,
            Bitmap.Config.ARGB_8888
        ).also {
            val canvas = Canvas(it)
            textLayout.draw(canvas)
        }
    } catch (e: Exception) {
        return null // too large
    }
    return image
}

/**
 * Themes 0 and 1 are the plain, colour-tinted backgrounds, and any other value is a themed
 * drawable. This matches getBGResource, which maps 0 and 1 to no resource.
 */
fun WeeItem.hasCustomTheme(): Boolean =
    bgTheme != 0 && bgTheme != 1

/**
 * Applies the note's text, style, colour, size, padding and alignment to tvText. A non-zero
 * fontStyle becomes a single StyleSpan over the whole text. The font family is not set on this
 * path.
 */
fun RemoteViews.applyTextFontStyles(
    context: Context?,
    note: WeeItem,
) {
    // Without a context, density 1 is used, so dp values become the same number of pixels.
    val scale = context?.resources?.displayMetrics?.density ?: 1f
    val horizontalPadding =
        if (note.hasCustomTheme()) 0 else (10 * scale).toInt()
    // Uses 3 dp top and bottom for plain notes and for notes with a user background. Themed notes
    // without one get no vertical padding.
    val verticalPadding = ((if (note.hasUserBG || !note.hasCustomTheme()) 3 else 0) * scale).toInt()
    if (note.fontStyle == 0) {
        setTextViewText(R.id.tvText, note.text)
    } else {
        val spannableText = SpannableString(note.text).apply {
            setSpan(
                StyleSpan(note.fontStyle.getFontStyle()),
                0, this.length, 0
            )
        }
        setTextViewText(R.id.tvText, spannableText)
    }
    setTextColor(R.id.tvText, note.textColor.parseToColorInt("#000000"))
    setTextViewTextSize(R.id.tvText, TypedValue.COMPLEX_UNIT_SP, note.textSize.toFloat())
    setViewPadding(
        R.id.tvText,
        horizontalPadding,
        verticalPadding,
        horizontalPadding,
        verticalPadding
    )
    // Gravity codes: 0 is left, 1 is centred, and every other value, including 2, is right.
    when (note.textAlign) {
        0 -> { // left
            setInt(R.id.tvText, "setGravity", Gravity.LEFT)
        }

        1 -> { //center
            setInt(R.id.tvText, "setGravity", Gravity.CENTER_HORIZONTAL)
        }

        else -> { //right
            setInt(R.id.tvText, "setGravity", Gravity.RIGHT)
        }
    }
}

/**
 * Shows a rendered text bitmap in ivText and pads it. Themed notes get 10 dp on the right only,
 * and plain notes get 10 dp on the left unless they sit in a folder grid. Example at density 2: a
 * plain single note gets 20 px left, 0 right and 6 px top and bottom.
 */
fun RemoteViews.applyBitmapFontStyles(
    context: Context,
    note: WeeItem,
    bitmap: Bitmap,
    isFolderContent: Boolean
) {
    val scale = context.resources.displayMetrics.density
    val rightPadding =
        if (note.hasCustomTheme()) (10 * scale).toInt() else 0
    val leftPadding =
        if (note.hasCustomTheme() || isFolderContent) 0 else (10 * scale).toInt()
    val verticalPadding =
        ((if (note.hasUserBG || !note.hasCustomTheme()) 3 else 0) * scale).toInt()

    setImageViewBitmap(R.id.ivText, bitmap)

    setViewPadding(
        R.id.ivText,
        leftPadding,
        verticalPadding,
        rightPadding,
        verticalPadding
    )
}

/**
 * Builds the TextView cell for a note widget's one-item list, using the themed layout for custom
 * backgrounds. The fill-in intent carries the item id, which is combined with the list's pending
 * intent template.
 */
fun WeeItem.createTextNoteRemoteViews(context: Context?): RemoteViews {
    val layoutId =
        if (!this.hasCustomTheme()) R.layout.cell_widget_text_text else R.layout.cell_widget_text_text_themed
    val innerViews = RemoteViews(context?.packageName, layoutId)
    innerViews.applyTextFontStyles(context, this)
    val clickInner = Intent()
    clickInner.putExtra("extra_item_id", this._id.toString())
    innerViews.setOnClickFillInIntent(R.id.tvText, clickInner)
    return innerViews

}

/**
 * Prefers the custom-font bitmap. When context is null or getTextBitmap returns null, it falls
 * back to the TextView cell, which keeps style, colour and size but not the font family.
 */
fun WeeItem.createBitmapNoteRemoteViews(context: Context?, wId: Int): RemoteViews {
    return context?.getTextBitmap(this, wId)
        ?.let { bitmap ->
            val layoutId =
                if (!this.hasCustomTheme()) R.layout.cell_widget_text_bitmap else R.layout.cell_widget_text_bitmap_themed
            val innerViews = RemoteViews(context.packageName, layoutId)
            innerViews.applyBitmapFontStyles(context, this, bitmap, false)

            val clickInner = Intent()
            clickInner.putExtra("extra_item_id", this._id.toString())
            innerViews.setOnClickFillInIntent(R.id.ivText, clickInner)
            innerViews
        } ?: run {
        this.createTextNoteRemoteViews(context)
    }
}

/**
 * Combines the note's font resource with its style code. A null context gives Typeface.DEFAULT,
 * and an unknown font code gives the default family with the style applied.
 */
fun WeeItem.getStyledTypeface(context: Context?): Typeface = if (context == null) {
    Typeface.DEFAULT
} else Typeface.create(context.getTypeFace(this.font.getFontResource()), this.fontStyle.getFontStyle())

/**
 * Builds the full single-note widget: holder, background, text, drawing, rotation and clicks. The
 * pending intent uses widgetId as its request code, so each widget gets its own.
 * FLAG_UPDATE_CURRENT replaces its extras when the same widget is rebuilt for another item. Both
 * the whole widget and the text list open ActivityEdit for the item.
 */
@SuppressLint("DiscouragedApi")
fun Context.getRemoteViewsForNote(item: WeeItem, widgetId: Int): RemoteViews {
    val layoutId: Int =
        if (item.hasCustomTheme()) R.layout.widget_note_themed else R.layout.widget_note
    val activityIntent = Intent(this, ActivityEdit::class.java)
        .putExtra("extra_item_id", item._id.toString())
        .putExtra("extra_widget_id", widgetId)
    val activityPendingIntent = PendingIntent.getActivity(
        this, widgetId, activityIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val remoteView = RemoteViews(packageName, layoutId)

    val scale = resources.displayMetrics.density

    //holder
    if (item.holder > 0) {
        // With a holder, the background and content get a 16 dp top margin (margin index 1 is the
        // top margin). Without one, both margins are set back to 0.
        remoteView.setViewLayoutMargin(R.id.bgContainer, TypedValue.COMPLEX_UNIT_DIP, 16f, 1)
        remoteView.setViewLayoutMargin(R.id.content, TypedValue.COMPLEX_UNIT_DIP, 16f, 1)
        if (item.holder == HOLDER_ID_BUTTERFLY) {
            remoteView.setViewVisibility(R.id.pbButterfly, View.VISIBLE)
            remoteView.setViewVisibility(R.id.ivHolder, View.GONE)
        } else {
            remoteView.setViewVisibility(R.id.pbButterfly, View.GONE)
            remoteView.setViewVisibility(R.id.ivHolder, View.VISIBLE)
            remoteView.setImageViewResource(R.id.ivHolder, item.holder.getHolderResource())
        }
    } else {
        remoteView.setViewLayoutMargin(R.id.bgContainer, TypedValue.COMPLEX_UNIT_DIP, 0f, 1)
        remoteView.setViewLayoutMargin(R.id.content, TypedValue.COMPLEX_UNIT_DIP, 0f, 1)
        remoteView.setViewVisibility(R.id.ivHolder, View.GONE)
        remoteView.setViewVisibility(R.id.pbButterfly, View.GONE)
    }

    //background
    if (!item.hasCustomTheme()) {
        // A decodable user image replaces the tint and the top strip, and the content padding goes
        // to 0. The bytes are decoded twice: once for the test and once for the view.
        if (item.bgImageData?.toBitmap() != null) {
            remoteView.setViewVisibility(R.id.ivUserImage, View.VISIBLE)
            remoteView.setViewVisibility(R.id.ivRoundedTop, View.GONE)
            remoteView.setImageViewBitmap(R.id.ivUserImage, item.bgImageData?.toBitmap())
            remoteView.setViewPadding(R.id.content, 0, 0, 0, 0)
        } else {
            remoteView.setViewVisibility(R.id.ivUserImage, View.GONE)
            // The rounded top strip appears only when the widget's maximum height is 130 dp or
            // more. A missing option reads as -5 and counts as short. A short widget gets 1 px of
            // top padding, and a tall one gets 25 dp to clear the strip.
            val maxHeight = AppWidgetManager.getInstance(this).getAppWidgetOptions(widgetId)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -5)
            if (maxHeight < 130) {
                remoteView.setViewVisibility(R.id.ivRoundedTop, View.GONE)
                remoteView.setViewPadding(R.id.content, 0, 1, 0, 0)
            } else {
                remoteView.setViewVisibility(R.id.ivRoundedTop, View.VISIBLE)
                // The strip is tinted with getTopperColor of the background colour. For example,
                // #FFD200 gets a yellow with its hue turned by 2 degrees.
                remoteView.setColorStateList(
                    R.id.ivRoundedTop,
                    "setBackgroundTintList",
                    item.bgColor.parseToColorInt()
                        .getTopperColor()
                        .toColorStateList()
                )
                remoteView.setViewPadding(R.id.content, 0, (25 * scale).toInt(), 0, 0)
            }
            remoteView.setColorStateList(
                R.id.bgContainer,
                "setBackgroundTintList",
                item.bgColor.toColorStateList()
            )
        }

        // alpha is a percentage, so 80 becomes 0.8; the shadow takes the same alpha as the
        // background.
        remoteView.setFloat(R.id.bgContainer, "setAlpha", item.alpha.toFloat().div(100))
        remoteView.setFloat(
            R.id.shadow,
            "setAlpha",
            item.alpha.toFloat().div(100)
        )
    } else {
        // Themed backgrounds set the same drawable on both content and container. Only the
        // container takes the note's alpha on this path.
        val bgRes = item.bgTheme.getBGResource()
        remoteView.setInt(R.id.content, "setBackgroundResource", bgRes)
        remoteView.setInt(R.id.bgContainer, "setBackgroundResource", bgRes)
        remoteView.setFloat(
            R.id.bgContainer,
            "setAlpha",
            item.alpha.toFloat().div(100)
        )
    }

    // text
    if (item.text.isNotEmpty()) {
        remoteView.setViewVisibility(R.id.lvText, View.VISIBLE)
        // Font 0 uses the plain TextView. Any custom font goes through the bitmap path, which can
        // itself fall back to a TextView.
        val newChild: RemoteViews = if (item.font == 0) {
            item.createTextNoteRemoteViews(this)
        } else {
            item.createBitmapNoteRemoteViews(this, widgetId)
        }

        // Finally add these RemoteViews as collection items
        val remoteCollection = RemoteViews.RemoteCollectionItems.Builder()
            .addItem(1L, newChild)
            .setViewTypeCount(1)
            .build()
        // The text is shown as a one-item collection with id 1 and one view type. The template
        // lets the cell's fill-in intent combine with the edit-activity intent.
        remoteView.setRemoteAdapter(R.id.lvText, remoteCollection)

        remoteView.setPendingIntentTemplate(
            R.id.lvText,
            activityPendingIntent
        )
    } else {
        remoteView.setViewVisibility(R.id.lvText, View.GONE)
    }

    // drawing
    if (item.drawData?.toBitmap() != null) {
        // Drawing bytes that decode are shown in ivDrawing; like the background image, they are
        // decoded twice.
        remoteView.setViewVisibility(R.id.ivDrawing, View.VISIBLE)
        remoteView.setImageViewBitmap(R.id.ivDrawing, item.drawData?.toBitmap())
    } else {
        remoteView.setViewVisibility(R.id.ivDrawing, View.GONE)
    }
    // angle
    if (item.angle != 0) {
        // A widget id of Int.MAX_VALUE skips the size-based padding and only rotates the frame.
        if (widgetId < Int.MAX_VALUE) {
            // Pads the frame so the rotated note fits inside the widget. Each side gets half the
            // size lost to rotation, converted to pixels, plus 5 dp. Example: a 200 x 200 dp
            // widget at 5 degrees gives a 184 x 184 rotated size and a difference of 8 dp. At
            // density 3 that is 24 + 15 = 39 px per side.
            getWidgetSize(widgetId).let { size ->
                val rotatedSize = item.angle.getRotatedSize(size)
                val horizontalDiff = (size.width - rotatedSize.width) / 2
                val verticalDiff = (size.height - rotatedSize.height) / 2
                val padding = 5 * scale
                val horizontalPadding = ((horizontalDiff * scale) + padding).toInt()
                val verticalPadding =
                    (padding + (verticalDiff * scale)).toInt()

                remoteView.setViewPadding(
                    android.R.id.background,
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding,
                )
                // Rotating android.R.id.background turns the whole widget frame, including holder,
                // background, text and drawing.
                remoteView.setFloat(android.R.id.background, "setRotation", item.angle.toFloat())

            }
        } else {
            remoteView.setFloat(android.R.id.background, "setRotation", item.angle.toFloat())
        }
    } else {
        // Unrotated notes get a flat 5 dp frame, and the rotation is reset to 0.
        val noAngleBarWidthPadding = (5 * scale).toInt()
        remoteView.setViewPadding(
            android.R.id.background,
            noAngleBarWidthPadding,
            noAngleBarWidthPadding,
            noAngleBarWidthPadding,
            noAngleBarWidthPadding
        )
        remoteView.setFloat(
            android.R.id.background, "setRotation", 0f
        )
    }

    //intents
    remoteView.setOnClickPendingIntent(android.R.id.background, activityPendingIntent)

    return remoteView
}

/**
 * Builds one note cell of the folder-contents grid. Unlike getRemoteViewsForNote, it sets no click
 * intent or holder margins, always shows the top strip on plain backgrounds, and tints a lock
 * icon. Protected notes hide text, bitmap text and drawing, and show only the lock. The rotation
 * is applied directly, with no extra padding.
 */
fun Context.getRemoteViewsForNoteInner(item: WeeItem, folderWidgetId: Int): RemoteViews {
    val layoutId: Int =
        if (item.hasCustomTheme()) R.layout.widget_note_themed_inner else R.layout.widget_note_inner

    val remoteView = RemoteViews(packageName, layoutId)
    val scale = resources.displayMetrics.density

    //holder
    if (item.holder > 0) {
        if (item.holder == HOLDER_ID_BUTTERFLY) {
            remoteView.setViewVisibility(R.id.pbButterfly, View.VISIBLE)
            remoteView.setViewVisibility(R.id.ivHolder, View.GONE)
        } else {
            remoteView.setViewVisibility(R.id.pbButterfly, View.GONE)
            remoteView.setViewVisibility(R.id.ivHolder, View.VISIBLE)
            remoteView.setImageViewResource(R.id.ivHolder, item.holder.getHolderResource())
        }
    } else {
        remoteView.setViewVisibility(R.id.ivHolder, View.GONE)
        remoteView.setViewVisibility(R.id.pbButterfly, View.GONE)
    }

    //background
    if (!item.hasCustomTheme()) {
        if (item.bgImageData?.toBitmap() != null) {
            remoteView.setViewVisibility(R.id.ivUserImage, View.VISIBLE)
            remoteView.setViewVisibility(R.id.ivRoundedTop, View.GONE)
            remoteView.setImageViewBitmap(R.id.ivUserImage, item.bgImageData?.toBitmap())
            remoteView.setViewPadding(R.id.content, 0, 0, 0, 0)
        } else {
            remoteView.setViewVisibility(R.id.ivUserImage, View.GONE)
            remoteView.setViewVisibility(R.id.ivRoundedTop, View.VISIBLE)
            remoteView.setColorStateList(
                R.id.ivRoundedTop,
                "setBackgroundTintList",
                item.bgColor.parseToColorInt()
                    .getTopperColor()
                    .toColorStateList()
            )
            remoteView.setViewPadding(R.id.content, 0, (25 * scale).toInt(), 0, 0)
            remoteView.setColorStateList(
                R.id.bgContainer,
                "setBackgroundTintList",
                item.bgColor.toColorStateList()
            )
            // The lock icon takes black or white against the background, for example black on
            // #FFD200.
            remoteView.setColorStateList(
                R.id.ivLock,
                "setImageTintList",
                item.bgColor.toColorStateList().defaultColor.getContrastColor()
                    .toColorStateList()
            )
        }
        remoteView.setFloat(R.id.bgContainer, "setAlpha", item.alpha.toFloat().div(100))
        remoteView.setFloat(
            R.id.shadow, "setAlpha", item.alpha.toFloat().div(100)
        )
    } else {
        val bgRes = item.bgTheme.getBGResource()
        remoteView.setInt(R.id.content, "setBackgroundResource", bgRes)
        remoteView.setInt(R.id.bgContainer, "setBackgroundResource", bgRes)
        remoteView.setFloat(
            R.id.bgContainer, "setAlpha", item.alpha.toFloat().div(100)
        )
    }

    when {
        item.isProtected -> {
            remoteView.setViewVisibility(R.id.tvText, View.GONE)
            remoteView.setViewVisibility(R.id.ivText, View.GONE)
            remoteView.setViewVisibility(R.id.ivDrawing, View.GONE)
            remoteView.setViewVisibility(R.id.ivLock, View.VISIBLE)
        }

        else -> {
            remoteView.setViewVisibility(R.id.ivLock, View.GONE)
            // text
            if (item.font == 0) {
                remoteView.setViewVisibility(R.id.tvText, View.VISIBLE)
                remoteView.setViewVisibility(R.id.ivText, View.GONE)
                remoteView.setTextViewText(R.id.tvText, item.text)
                remoteView.applyTextFontStyles(this, item)
            } else {
                // Passing the folder widget's id with isFolderWidget true makes getTextBitmap size
                // the bitmap to one square grid cell; a null result falls back to the TextView.
                getTextBitmap(item, folderWidgetId, true)
                    ?.let { bitmap ->
                        remoteView.setViewVisibility(R.id.tvText, View.GONE)
                        remoteView.setViewVisibility(R.id.ivText, View.VISIBLE)
                        remoteView.applyBitmapFontStyles(this, item, bitmap, true)
                    } ?: run {
                    remoteView.setViewVisibility(R.id.tvText, View.VISIBLE)
                    remoteView.setViewVisibility(R.id.ivText, View.GONE)
                    remoteView.setTextViewText(R.id.tvText, item.text)
                    remoteView.applyTextFontStyles(this, item)
                }
            }
            // drawing
            item.drawData?.toBitmap()?.let {
                remoteView.setViewVisibility(R.id.ivDrawing, View.VISIBLE)
                remoteView.setImageViewBitmap(R.id.ivDrawing, it)
            } ?: remoteView.setViewVisibility(R.id.ivDrawing, View.GONE)
        }
    }

    // angle
    remoteView.setFloat(
        android.R.id.background, "setRotation", item.angle.toFloat()
    )

    return remoteView
}

/**
 * Builds a folder icon cell for the folder-contents grid. The front takes the folder colour, both
 * back pieces take the darker topper shade, and the name, count and lock icon take the contrast
 * colour. A protected folder shows the locked label and the lock instead of its count and paper
 * sheet.
 */
fun Context.getRemoteViewsForFolderInner(item: WeeItem): RemoteViews {
    val remoteView = RemoteViews(packageName, R.layout.widget_folder_inner)

    //text
    remoteView.setTextViewText(R.id.tvFolderName, item.text)
    //background
    val folderMain = item.bgColor.toColorStateList()
    remoteView.setColorStateList(R.id.front, "setBackgroundTintList", folderMain)
    val folderTopper =
        item.bgColor.parseToColorInt().getTopperColor(darker = true).toColorStateList()
    remoteView.setColorStateList(R.id.backHigh, "setBackgroundTintList", folderTopper)
    remoteView.setColorStateList(R.id.backLow, "setBackgroundTintList", folderTopper)
    val textColor: Int = folderMain.defaultColor.getContrastColor()
    //colors
    remoteView.setTextColor(R.id.tvFolderName, textColor)
    remoteView.setTextColor(R.id.tvChildrenCount, textColor)
    remoteView.setColorStateList(
        R.id.ivLock,
        "setImageTintList",
        textColor.toColorStateList()
    )
    //lock
    when {
        item.isProtected -> {
            remoteView.setTextViewText(R.id.tvChildrenCount, getString(R.string.locked))
            remoteView.setViewVisibility(R.id.paper, View.GONE)
            remoteView.setViewVisibility(R.id.ivLock, View.VISIBLE)
        }
        else -> {
            // Size 0 gives the empty label, 1 the singular label, and anything larger n_items
            // formatted with the size. The paper sheet shows only for a non-empty folder.
            val contentsSize = item.contents.size
            val contentsCount = when (contentsSize) {
                0 -> getString(R.string.empty)
                1 -> getString(R.string.one_item)
                else -> getString(R.string.n_items, contentsSize)
            }
            remoteView.setTextViewText(R.id.tvChildrenCount, contentsCount)
            remoteView.setViewVisibility(R.id.paper, if (contentsSize > 0) View.VISIBLE else View.GONE)
            remoteView.setViewVisibility(R.id.ivLock, View.GONE)
        }
    }
    return remoteView

}

/**
 * Builds the single-folder widget with the same icon colouring as the grid cell but without the
 * lock branch, so the count always shows. A click opens ActivityMain with the folder's id, and
 * widgetId is again the request code, giving one pending intent per widget.
 */
fun Context.getRemoteViewsForFolderUnit(item: WeeItem, widgetId: Int): RemoteViews {
    val activityIntent = Intent(this, ActivityMain::class.java)
        .putExtra("extra_item_id", item._id.toString())
        .putExtra("extra_widget_id", widgetId)
    val activityPendingIntent = PendingIntent.getActivity(
        this, widgetId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT
                or PendingIntent.FLAG_IMMUTABLE
    )
    // LayoutId is the app widget layout file
    val remoteView = RemoteViews(packageName, R.layout.widget_folder)
    //text
    remoteView.setTextViewText(R.id.tvFolderName, item.text)
    val contentsSize = item.contents.size
    val contentsCount = when (contentsSize) {
        0 -> getString(R.string.empty)
        1 -> getString(R.string.one_item)
        else -> getString(R.string.n_items, contentsSize)
    }
    remoteView.setTextViewText(R.id.tvChildrenCount, contentsCount)

    //background
    val folderMain = item.bgColor.toColorStateList()
    remoteView.setColorStateList(R.id.front, "setBackgroundTintList", folderMain)
    val folderTopper =
        item.bgColor.parseToColorInt().getTopperColor(darker = true).toColorStateList()
    remoteView.setColorStateList(R.id.backHigh, "setBackgroundTintList", folderTopper)
    remoteView.setColorStateList(R.id.backLow, "setBackgroundTintList", folderTopper)
    remoteView.setViewVisibility(R.id.paper, if (contentsSize > 0) View.VISIBLE else View.GONE)

    val textColor: Int = folderMain.defaultColor.getContrastColor()
    //colors
    remoteView.setTextColor(R.id.tvFolderName, textColor)
    remoteView.setTextColor(R.id.tvChildrenCount, textColor)

    //intents
    remoteView.setOnClickPendingIntent(android.R.id.background, activityPendingIntent)

    return remoteView

}

/**
 * Builds the folder-contents grid widget. Non-folders and empty folders get the placeholder layout
 * with a short message. Otherwise it picks the grid layout for the widget's column count and
 * writes the folder name with its count into both title views. It then adds one cell per item,
 * folders as folder icons and notes as note cells, each with a fill-in intent carrying the item
 * id.
 */
fun Context.getRemoteViewsForFolderContents(item: WeeItem, widgetId: Int): RemoteViews {

    if (!item.isFolder) {
        return RemoteViews(packageName, R.layout.widget_folder_contents_initial).apply {
            setTextViewText(R.id.tvText, "Not a valid folder")
        }
    }

    if (item.contents.isEmpty()) {
        return RemoteViews(packageName, R.layout.widget_folder_contents_initial).apply {
            setTextViewText(R.id.tvText, "empty folder")
        }
    }

    //self click intent, mutable so the fill-in intents of the items can be merged
    val intent = Intent(this, ActivityWidgetHelper::class.java)
    val activityPendingIntent = PendingIntent.getActivity(
        this,
        widgetId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )

    // Compares the computed column count with the three resource values. A count that matches none
    // of them uses the extra-large layout.
    val layoutId: Int = when (calcWidgetColumns(widgetId)) {
        resources.getInteger(R.integer.widget_columns_s) -> R.layout.widget_folder_contents_col_s
        resources.getInteger(R.integer.widget_columns_m) -> R.layout.widget_folder_contents_col_m
        resources.getInteger(R.integer.widget_columns_l) -> R.layout.widget_folder_contents_col_l
        else -> R.layout.widget_folder_contents_col_xl
    }
    val remoteView = RemoteViews(packageName, layoutId)
    val contentWithCount =
        with(item.contents.sort("millisOrder", Sort.DESCENDING)) {
            val folderSize = when {
                isEmpty() -> getString(R.string.empty)
                size == 1 -> getString(R.string.one_item)
                else -> getString(R.string.n_items, size)
            }
            "${item.text}  |  $folderSize"
        }
    remoteView.setTextViewText(R.id.tvNameWhite, contentWithCount)
    remoteView.setTextViewText(R.id.tvNameBlack, contentWithCount)

    // Again, a RemoteViews() builder for a collection
    val remoteCollection = RemoteViews.RemoteCollectionItems.Builder()

    val sortedContents =
        item.contents.sort("millisOrder", Sort.DESCENDING)
    sortedContents.forEach {
        val innerViews: RemoteViews = if (it.isFolder) {
            getRemoteViewsForFolderInner(it)
        } else {
            getRemoteViewsForNoteInner(it, widgetId)
        }

        // add the corresponding view to the builder
        val stableId = it.dateCreated.time.toLong()
        val clickInner = Intent()
        clickInner.putExtra("extra_item_id", it._id.toString())
        innerViews.setOnClickFillInIntent(R.id.bgContainer, clickInner)
        remoteCollection
            .addItem(stableId, innerViews)
            .setHasStableIds(true)
            .setViewTypeCount(3)
    }

// Finally add these RemoteViews as collection items
    remoteCollection.setViewTypeCount(sortedContents.size)
    // The builder keeps the last view type count set, which is the number of items.
    remoteView.setRemoteAdapter(R.id.gridView, remoteCollection.build())
    remoteView.setPendingIntentTemplate(R.id.gridView, activityPendingIntent)

    return remoteView
}

/**
 * Routes an item to the builder for its widget type after three guards, in order: no item, a
 * trashed item, a protected item. Each guard, like an unknown type, returns the placeholder layout
 * with a message.
 */
fun Context.getRemoteViewsFor(item: WeeItem?, widgetId: Int, widgetType: Int): RemoteViews {
    if (item == null) return RemoteViews(packageName, R.layout.widget_note_initial).apply {
        setTextViewText(R.id.tvText, "Data unavailable")
    }

    if (item.dateDeleted != null) return RemoteViews(packageName, R.layout.widget_note_initial).apply {
        setTextViewText(R.id.tvText, "Item deleted")
    }

    // An item locked by its own password or by a locked folder above it shows only this
    // placeholder, so none of its content reaches the home screen.
    if (item.isProtected) return RemoteViews(packageName, R.layout.widget_note_initial).apply {
        setTextViewText(R.id.tvText, "Item locked")
    }

    return when (widgetType) {
        WIDGET_TYPE_NOTE ->  getRemoteViewsForNote(item, widgetId)
        WIDGET_TYPE_FOLDER_UNIT ->  getRemoteViewsForFolderUnit(item, widgetId)
        WIDGET_TYPE_FOLDER_CONTENT ->  getRemoteViewsForFolderContents(item, widgetId)
        else -> {
            RemoteViews(packageName, R.layout.widget_note_initial).apply {
                setTextViewText(R.id.tvText, "Widget type not recognized")
            }
        }
    }
}

/**
 * Maps a widget's width in dp to one of four column counts read from integer resources. Portrait
 * uses the minimum-width option and landscape the maximum; a missing option reads as -5 and gives
 * the small count. Thresholds are higher on large and extra-large screens. Example: a normal phone
 * in portrait with a minimum width of 250 dp is not below 200 but is below 270, so it gets
 * widget_columns_m.
 */
fun Context.calcWidgetColumns(widgetId: Int): Int {
    // See the dimensions and calculate the number of cells used
    val options = AppWidgetManager.getInstance(this).getAppWidgetOptions(widgetId)
    val orientation = resources.configuration.orientation
    val minWidth = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -5)
    } else {
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -5)
    }

    // width thresholds for the small, medium and large column counts, per orientation and screen size
    val sThreshold: Int
    val mThreshold: Int
    val lThreshold: Int


    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        sThreshold = when (resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE ->
                300
            else -> {
                200
            }
        }
        mThreshold = when (resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE ->
                400
            else -> {
                270
            }
        }
        lThreshold = when (resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE ->
                650
            else -> {
                380
            }
        }
    } else {
        // In landscape the small threshold is 300 dp for every screen size.
        sThreshold = 300
        mThreshold = when (resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE ->
                470
            else -> {
                350
            }
        }
        lThreshold = when (resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE ->
                650
            else -> {
                530
            }
        }
    }

    return when {
        minWidth < sThreshold -> {
            resources.getInteger(R.integer.widget_columns_s)
        }
        minWidth < mThreshold -> {
            resources.getInteger(R.integer.widget_columns_m)
        }
        minWidth < lThreshold -> {
            resources.getInteger(R.integer.widget_columns_l)
        }
        else -> {
            resources.getInteger(R.integer.widget_columns_xl)
        }
    }
}

/**
 * Returns the widget's size in dp as the launcher reports it: the minimum width and maximum height
 * in portrait, and the maximum width and minimum height in landscape. Missing options read as 0.
 */
fun Context.getWidgetSize(wId: Int): Size {
    val appWidgetManager = AppWidgetManager.getInstance(this)
    val  options = appWidgetManager.getAppWidgetOptions(wId)

    val isPortrait =
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    return if (isPortrait) {
        Size(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        )
    } else {
        Size(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        )
    }
}

/**
 * Refreshes every widget listed in the widget-data preferences. Keys that are not integers and
 * values that are not strings are skipped. When looking up the item throws, that widget's entry is
 * removed. updateWidgetsCommon catches its own errors, so only the lookup leads to a removal.
 * Removals are applied once, after the loop.
 */
fun Context.updateAllWidgets(realmManager: RealmManager) {
    val wDataPref = getSharedPrefsWidgetDataNew()
    val allPrefs: MutableMap<String, *> = wDataPref.all
    val prefsEditor: SharedPreferences.Editor = wDataPref.edit()
    for ((wIdKey, wItemId) in allPrefs) {
        val wId = wIdKey.toIntOrNull() ?:continue

        (wItemId as? String)?.let {
            try {
                val item = realmManager.getItem(it)
                updateWidgetsCommon(wId, item, widgetType = -1)
            } catch (e: Exception) {
                println("error updateing widget $wId, removing form prefs")
                prefsEditor.remove(wIdKey)
            }
        }
    }
    prefsEditor.apply() //apply the changes
}

/**
 * Returns the size of the rectangle that, rotated by this angle in degrees, has exactly the given
 * bounding box; the sign of the angle is ignored. It solves w = w'cos a + h'sin a and h = w'sin a
 * + h'cos a for w' and h'. Example: 200 x 200 at 5 degrees gives (199.2 - 17.4) / 0.985, about
 * 184, for each side. Results are truncated toward zero.
 */
fun Int.getRotatedSize(boundingBox: Size): Size {
    val w = boundingBox.width.toDouble()
    val h = boundingBox.height.toDouble()
    val a = Math.toRadians(abs(this).toDouble())
    return Size(
        ((cos(a) * w - sin(a) * h)
                / (cos(a).pow(2) - sin(a).pow(2))).toInt(),
        ((w * sin(a) - h * cos(a))
                / (sin(a).pow(2)
                - cos(a).pow(2))).toInt()
    )
}

/**
 * Refreshes only the widgets whose stored item id equals this item's id; a null item does nothing.
 * Type -1 lets updateWidgetsCommon read the type from each widget's provider info.
 */
fun Context.updateWidgetsCommonIfNeeded(
    item: WeeItem?,
) {
    item ?: return
    val widgetIdKeys = getSharedPrefsWidgetDataNew().all.filter { it.value == item._id.toString() }
    for (entry in widgetIdKeys) {
        (entry.key.toIntOrNull())?.let { updateWidgetsCommon(it, item, -1) }
    }

}

/**
 * Updates one widget. A widgetType of -1 is resolved from the provider's description resource,
 * which tells note, folder and folder-contents widgets apart. An unrecognised provider returns
 * without touching the widget. Any exception is printed, and the widget keeps its last views.
 */
fun Context.updateWidgetsCommon(wId: Int, item: WeeItem?, widgetType: Int) {
    try {
        val wm = AppWidgetManager.getInstance(this)
        val widgetType: Int = if (widgetType == -1) {
            when (wm.getAppWidgetInfo(wId).descriptionRes) {
                R.string.widget_description_note -> WIDGET_TYPE_NOTE
                R.string.widget_description_folder -> WIDGET_TYPE_FOLDER_UNIT
                R.string.widget_description_folder_contents -> WIDGET_TYPE_FOLDER_CONTENT
                else -> -1
            }
        } else {
            widgetType
        }
        if (widgetType == -1) {
            return
        }

        val remoteView = getRemoteViewsFor(item, wId, widgetType)
        // Instruct the widget manager to update the widget
        wm.updateAppWidget(wId, remoteView)
        // Marks the folder grid's collection as changed, so the launcher reloads its cells.
        if (widgetType == WIDGET_TYPE_FOLDER_CONTENT) {
            wm.notifyAppWidgetViewDataChanged(wId, R.id.gridView)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * returns true if note has a locked parent folder or a password of its own
 * **/
val WeeItem.isProtected: Boolean
    get() = hasLockedParent || hasPass()

/**
 * True only for a non-null, non-empty password; an empty string counts as no password.
 */
fun WeeItem.hasPass(): Boolean =
    this.password != null && this.password?.isNotEmpty() == true

/**
 * True when this item, or any folder above it, has a deletion date; the check walks up the
 * container chain.
 */
val WeeItem.isTrashed: Boolean
    get() =  (dateDeleted != null) || isContainerTrashed()

/**
 * check if the container of this WeeItem is deleted or not
 * **/
private fun WeeItem.isContainerTrashed(): Boolean {
    //is in a folder
    if (container == null) return false
    //is folder deleted
    if (container?.dateDeleted != null) return true
    // Each call goes one level up; the walk stops at a top-level item or at the first deleted
    // folder.
    return container?.isContainerTrashed() ?: false
}

/** The number of notes a selection stands for: each folder counts as the items it holds. */
fun Iterable<WeeItem>.noteCount(): Int = sumOf { if (it.isFolder) it.contents.size else 1 }

/**
 * Trashes an item. It stamps the deletion date, removes the item from its folder's contents,
 * clears its container and drops any lock inherited from that folder. Reminders are cancelled
 * last: for the item itself, or for every note inside a folder.
 */
fun WeeItem.moveToTrash(context: Context?) {
    this.dateDeleted = Date()
    if (this.container != null) {
        this.container?.contents?.remove(this)
        this.container = null
        if (this.hasLockedParent) {
            this.hasLockedParent = false
        }
    }
    // For a folder, descendants lose the lock inherited from above it but keep the folder's own
    // password's lock, and reminders in the whole subtree are cancelled.
    if (this.isFolder) updateContentsParentLockStatus(this.password != null)
    cancelPendingNotificationIfNeeded(context)
}

/**
 * Cancels a future reminder alarm for a note, or recursively for every note inside a folder.
 * nonSavedDate replaces the stored date for this item only; a folder's contents use their own
 * dates. Reminders at or before now are skipped. The alarm is found by rebuilding the broadcast
 * with the request code and component that scheduleNotification used; PendingIntent matching
 * ignores extras. FLAG_NO_CREATE returns an existing match or null, and any exception while
 * cancelling is ignored.
 */
fun WeeItem.cancelPendingNotificationIfNeeded(context: Context?, nonSavedDate: Date? = null) {
    if (this.isFolder) {
        this.contents.forEach {
            it.cancelPendingNotificationIfNeeded(context)
        }
        return
    }
    (nonSavedDate ?: this.dateReminder)?.let { reminderDate ->
        if (reminderDate >= Date()) {
            (context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager).let { alarmManager ->
                val intent = Intent(context, AlarmReceiver::class.java).apply {
                    putExtra("extra_item_id", this@cancelPendingNotificationIfNeeded._id.toString())
                    putExtra(
                        "extra_note_content",
                        this@cancelPendingNotificationIfNeeded.text
                    )
                    putExtra(
                        "extra_item_creation_millis",
                        this@cancelPendingNotificationIfNeeded.dateCreated.time
                    )
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context, this@cancelPendingNotificationIfNeeded._id.toString().hashCode(), intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )

                try {
                    alarmManager?.cancel(pendingIntent)
                    pendingIntent.cancel()
                    println("notif canceled")
                } catch (e: Exception) {
                }
            }
        }
    }
}

/**
 * Sets termination on every descendant, deepest first, but not on this item. An item with no
 * contents does nothing.
 */
fun WeeItem.terminateContentsIfNeeded() {
    if (this.contents.size == 0) return
    this.contents.forEach {
        it.terminateContentsIfNeeded()
        it.termination = true
    }
}

/**
 * Stores the password. For a folder not already under a locked parent, it also updates the
 * inherited lock below it: a non-null password locks the contents, and null unlocks them. Under a
 * locked parent, the contents stay locked whatever this password is.
 */
fun WeeItem.setPassword(password: String?) {
    this.password = password
    if (!this.isFolder) return
    if (this.hasLockedParent) return
    updateContentsParentLockStatus(password != null)
}

/**
 * Sets hasLockedParent on each direct item and recurses into subfolders that have no password of
 * their own. A subfolder with a password keeps locking its own contents, so its subtree is left as
 * is. Example: unlocking A, which holds B with a password and C without, clears the flag on B, C
 * and C's contents, but not on B's contents.
 */
private fun WeeItem.updateContentsParentLockStatus(status: Boolean) {
    this.contents.forEach {
        it.hasLockedParent = status
        if (it.isFolder && it.password == null) {
            it.updateContentsParentLockStatus(status)
        }
    }
}

/**
 * Gives this item and, for a folder, every item below it the new user id and a fresh ObjectId
 * primary key, so each item in the tree ends up with a distinct key.
 */
fun WeeItem.setUserIdAndUpdatePrimaryKey(id: String?) {
    this.userId = id
    this._id = ObjectId()
    if (this.isFolder)
        this.contents.forEach {
            it.setUserIdAndUpdatePrimaryKey(id)
        }
}

/**
 * Alignment codes: 1 is centre, 2 is right, and anything else is left.
 */
fun Int.getAlignImageResource() = when (this) {
    1 -> R.drawable.format_align_center
    2 -> R.drawable.format_align_right
    else -> R.drawable.format_align_left
}

/**
 * Maps theme codes to background drawables. Codes 0, 1 and any unknown code give 0, the empty
 * resource id.
 */
fun Int.getBGResource() = when (this) {
    1, 0 -> 0
    10 -> R.drawable.bg_10
    11 -> R.drawable.bg_11
    12 -> R.drawable.bg_12
    13 -> R.drawable.bg_13
    14 -> R.drawable.bg_14
    15 -> R.drawable.bg_15
    20 -> R.drawable.bg_20
    21 -> R.drawable.bg_21
    22 -> R.drawable.bg_22
    23 -> R.drawable.bg_23
    24 -> R.drawable.bg_24
    25 -> R.drawable.bg_25
    30 -> R.drawable.bg_30
    31 -> R.drawable.bg_31
    32 -> R.drawable.bg_32
    33 -> R.drawable.bg_33
    40 -> R.drawable.bg_40
    41 -> R.drawable.bg_41
    42 -> R.drawable.bg_42
    else -> { 0 }
}

/**
 * Font codes 1 to 12 map to bundled fonts. Any other code gives 0, which getTypeFace turns into
 * the default typeface.
 */
fun Int.getFontResource() = when (this) {
    1 -> R.font.font1
    2 -> R.font.font2
    3 -> R.font.font3
    4 -> R.font.font4
    5 -> R.font.font5
    6 -> R.font.font6
    7 -> R.font.font7
    8 -> R.font.font8
    9 -> R.font.font9
    10 -> R.font.font10
    11 -> R.font.font11
    12 -> R.font.font12
    else -> { 0 }
}

/**
 * Style codes: 1 is bold, 2 italic, 3 both, and anything else normal. includeBold and
 * includeItalic read the same codes.
 */
fun Int.getFontStyle() = when (this) {
    1 -> Typeface.BOLD
    2 -> Typeface.ITALIC
    3 -> Typeface.BOLD_ITALIC
    else -> Typeface.NORMAL
}

/**
 * Maps holder codes to drawables. Codes not listed, including 0, give 0.
 */
fun Int.getHolderResource() = when (this) {
    1 -> R.drawable.holder_01
    2 -> R.drawable.holder_02
    10 -> R.drawable.holder_10
    11 -> R.drawable.holder_11
    12 -> R.drawable.holder_12
    13 -> R.drawable.holder_13
    20 -> R.drawable.anim_bf
    21 -> R.drawable.holder_21
    22 -> R.drawable.holder_22
    23 -> R.drawable.holder_23
    30 -> R.drawable.holder_30
    31 -> R.drawable.holder_31
    32 -> R.drawable.holder_32
    33 -> R.drawable.holder_33
    34 -> R.drawable.holder_34
    35 -> R.drawable.holder_35
    40 -> R.drawable.holder_40
    41 -> R.drawable.holder_41
    42 -> R.drawable.holder_42
    43 -> R.drawable.holder_43
    50 -> R.drawable.holder_50
    51 -> R.drawable.holder_51
    52 -> R.drawable.holder_52
    53 -> R.drawable.holder_53
    54 -> R.drawable.holder_54
    55 -> R.drawable.holder_55
    else -> { 0 }
}

/**
 * Uses the same codes as getAlignImageResource: 1 centre, 2 right, anything else left.
 */
fun Int.getTextGravity() = when (this) {
    1 -> Gravity.CENTER_HORIZONTAL
    2 -> Gravity.RIGHT
    else -> Gravity.LEFT
}

/**
 * True for the style codes that include bold: 1 and 3.
 */
fun Int.includeBold(): Boolean = (this == 1 || this == 3)

/**
 * True for the style codes that include italic: 2 and 3.
 */
fun Int.includeItalic(): Boolean = (this == 2 || this == 3)

/**
 * Only 1 is true; 0, 2 and negative values are all false.
 */
fun Int.toBoolean(): Boolean = this == 1
