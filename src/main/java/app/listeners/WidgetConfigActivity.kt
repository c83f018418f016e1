/*
 * Base screen for configuring a newly placed home-screen widget. It reads the widget ID, themes
 * itself from the saved app background colour, decides whether a banner ad shows, and then waits
 * for the local database before listing items. The database observer hands off to
 * FolderQueryCallback and then WidgetListUpdater. These end in saveWidgetItem for a tapped item or
 * in createWidgetItem when nothing matches, and both paths bind the item to the widget, report
 * RESULT_OK and close the screen.
 */
package app.listeners

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.ads.AdView
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import app.sync.NoteSyncRepository
import app.views.IconClickListener
import com.obbelix.widget.stickynotes.utils.getIntColor
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import com.obbelix.widget.stickynotes.utils.getSharedPrefsWidgetDataNew
import com.obbelix.widget.stickynotes.utils.isLight
import com.obbelix.widget.stickynotes.utils.loadAds
import com.obbelix.widget.stickynotes.utils.setSystemBarsTransparent
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommon
import utils.StoreManager
import kotlin.jvm.internal.Ref

abstract class WidgetConfigActivity : AppCompatActivity() {
    /**
     * Maps the widget ID, as a string key, to the item's hex ID in widget data, redraws that
     * widget, and returns the ID to the host so the placement is accepted.
     */
    fun saveWidgetItem(appWidgetId: Int, noteItem: WeeItem) {
        val widgetData = getSharedPrefsWidgetDataNew()
        val editor = widgetData.edit()
        val noteId = noteItem._id.toHexString()
        editor.putString(appWidgetId.toString(), noteId)
        editor.apply()

        updateWidgetsCommon(appWidgetId, noteItem, -1)

        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        setResult(Activity.RESULT_OK, resultValue)
        finish()

    }
    /**
     * Creates an item owned by the current account, with the folder flag taken from the pick mode,
     * persists it, and binds it to the widget at once.
     */
    fun createWidgetItem(appWidgetId: Int, store: NoteSyncRepository, isFolder: Boolean) {
        val ownerId = store.getUserAccountId()
        val noteItem = WeeItem(
            userId = ownerId,
            isFolder = isFolder
        )
        // Default text is set only when isFolder is true.
        if (isFolder) {
            noteItem.text = getString(R.string.new_note)
        }
        store.addItem(noteItem)
        saveWidgetItem(appWidgetId, noteItem)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The result is set to cancelled first, so the host drops the widget if the screen closes
        // before an item is chosen.
        setResult(RESULT_CANCELED)

        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(this, "Invalid widget ID", Toast.LENGTH_SHORT).show()
            finish()
        }

        setContentView(R.layout.activity_widget_pick_folder)

        // This flag is passed on as FolderQueryCallback's isAdActive. It becomes true only when the
        // banner ad is loaded, and then enables the column cap.
        val loadBannerAd = Ref.BooleanRef()
        // Shared singletons are created on first use and stored back, so later screens reuse the
        // same instances.
        val store = NoteSyncRepository.instance ?: NoteSyncRepository()
        NoteSyncRepository.instance = store
        val viewModel = StoreManager.instance ?: StoreManager()
        StoreManager.instance = viewModel
        val syncState = viewModel.getPurchaseState().value

        // The bottom area is hidden when the purchase state is anything but 0 or a store session
        // exists; only the remaining case loads ads.
        if (syncState != 0 || store.hasSession()) {
            findViewById<View>(R.id.main_layout_bottom).visibility = View.GONE
        } else {
            val adIcon = findViewById<ImageView>(R.id.ad_icon)
            val adView = findViewById<AdView>(R.id.adView)
            loadAds(adView, adIcon)
            loadBannerAd.element = true
        }

        val sharedPreferences = getSharedPrefsV6()
        val colorKey = "key_app_bg_color"
        val colorDefault = "#777777"
        // An unset preference and a stored null both fall back to mid grey #777777.
        val backgroundColor =
            sharedPreferences.getString(colorKey, colorDefault) ?: colorDefault

        val parsedColor = backgroundColor.getIntColor()
        findViewById<View>(R.id.main_view).setBackgroundColor(parsedColor)

        setSystemBarsTransparent()
        // isLight decides between light and dark system-bar icons and between the black and white
        // header tint below, keeping both readable against the background.
        val isLightBg = parsedColor.isLight()

        val statusBarController = WindowInsetsControllerCompat(
            window, window.decorView
        )
        if (isLightBg) {
            statusBarController.isAppearanceLightStatusBars = true
        } else {
            statusBarController.isAppearanceLightStatusBars = false
        }

        val navBarController = WindowInsetsControllerCompat(
            window, window.decorView
        )
        if (isLightBg) {
            navBarController.isAppearanceLightNavigationBars = true
        } else {
            navBarController.isAppearanceLightNavigationBars = false
        }

        val logoIcon = findViewById<ImageView>(R.id.logo)
        val titleText = findViewById<TextView>(R.id.title)
        val lastSyncText = findViewById<TextView>(R.id.drive_sync_last_sync)

        // Opaque black or opaque white, chosen to contrast with the
        // background.
        logoIcon.imageTintList =
            ColorStateList.valueOf(if (isLightBg) Color.BLACK else Color.WHITE)
        titleText.setTextColor(if (isLightBg) Color.BLACK else Color.WHITE)
        lastSyncText.setTextColor(if (isLightBg) Color.BLACK else Color.WHITE)

        logoIcon.setOnClickListener(IconClickListener(this, 4))

        // The observer is bound to this activity's lifecycle. Kind 1 makes the adapter dispatch to
        // FolderQueryCallback, which receives the last-sync label as its next button and attaches
        // the click listener to it.
        store.getLocalRealmLiveData().observe(
            this,
            LiveDataObserverAdapter(
                FolderQueryCallback(
                    this,
                    lastSyncText,
                    backgroundColor,
                    store,
                    appWidgetId,
                    sharedPreferences,
                    loadBannerAd
                ),
                1
            )
        )
    }
}
