/*
 * Lets the user bind a home-screen app widget to a stored note or folder, serving as the widget's
 * configuration screen. onCreate sets a canceled result and themes the window from the saved
 * background color. Once the Realm observer fires, it loads the pickable items and shows them in a
 * grid. Tapping an item, tapping the create-new text, or finding no items all end in
 * updateWidgetAndFinish, which saves the widget-to-item mapping, refreshes the widget and returns
 * RESULT_OK. When the running instance is an ActivityWidgetPickWeeFolder, folders are listed and
 * created instead of notes.
 */
package com.obbelix.widget.stickynotes

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.adapters.AdapterCommon
import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.getContrastColor
import com.obbelix.widget.stickynotes.utils.getIntColor
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import com.obbelix.widget.stickynotes.utils.getSharedPrefsWidgetDataNew
import com.obbelix.widget.stickynotes.utils.getSubscriptionStatus
import com.obbelix.widget.stickynotes.utils.isLight
import com.obbelix.widget.stickynotes.utils.loadAds
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommon

/**
 * Open so the folder variant can subclass it and reuse the whole flow; onCreate tells the two
 * apart by a type check, not by an intent extra.
 */
open class ActivityWidgetPick : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A canceled result is set first, so backing out through ivBack or the system back button
        // makes the host discard the widget instead of placing an unconfigured one.
        setResult(RESULT_CANCELED)

        var reqWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (reqWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(this, "Invalid widget ID", Toast.LENGTH_SHORT).show()
            finish()
        }

        setContentView(R.layout.activity_widget_pick)

        var isAdActive = false
        // Ads are currently disabled: this branch never runs
        if (getSubscriptionStatus() != "bnnkjvsdlkvf89vsjos908vcjsojv90" && false) {
            loadAds(findViewById(R.id.adView), findViewById(R.id.ivLocalAds))
            isAdActive = true
        } else {
            findViewById<View>(R.id.cvAds).visibility = View.GONE
        }

        val sharedPrefs = getSharedPrefsV6()

        // The fallback "#777777" covers both a missing key and a null stored value, so getIntColor
        // always receives a string.
        val appBgColor = sharedPrefs.getString("key_app_bg_color", "#777777") ?: "#777777"
        val appBgColorInt = appBgColor.getIntColor()
        findViewById<View>(R.id.bg).setBackgroundColor(appBgColorInt)
        window.statusBarColor = appBgColorInt
        window.navigationBarColor = appBgColorInt
        // A light background gets dark system-bar icons and black header text and icon tint; a
        // dark background gets light icons and white text.
        val light = appBgColorInt.isLight()
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = light
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars = light

        val ivBack = findViewById<ImageView>(R.id.ivBack)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        val tvCreateNew = findViewById<TextView>(R.id.tvCreateNew)
        ivBack.imageTintList = ColorStateList.valueOf(if (light) Color.BLACK else Color.WHITE)
        tvTitle.setTextColor(if (light) Color.BLACK else Color.WHITE)
        tvCreateNew.setTextColor(if (light) Color.BLACK else Color.WHITE)

        ivBack.setOnClickListener { finish() }


        val realmManager = RealmManager.get()

        val isFolderPick = (this is ActivityWidgetPickWeeFolder)

        // The create-new listener is attached only inside the observer callback, so a tap before
        // the realm is ready does nothing.
        realmManager.realm.observe(this) { _ ->
            tvCreateNew.setOnClickListener {
                createNewAndFinish(isFolderPick, realmManager, reqWidgetId)
            }

            val rvMain = findViewById<RecyclerView>(R.id.rvMain)

            val loadingView = findViewById<View>(R.id.loadingView)
            val tvNoItems = loadingView.findViewById<TextView>(R.id.tvNoItems)
            tvNoItems.text = getString(R.string.loading)
            // The loading text uses the contrast color of the same background, so it stays
            // readable whichever color the user saved.
            tvNoItems.setTextColor(appBgColor.getIntColor().getContrastColor())

            val servicesRealmResults = realmManager.getItemsForWidgetPick(isFolderPick)
            // If getItemsForWidgetPick returns null, no listener is added and the loading view
            // stays on screen.
            servicesRealmResults?.addChangeListener { t, _ ->

                // Only the first result is handled
                servicesRealmResults.removeAllChangeListeners()

                // With zero items there is nothing to pick, so a new item is created and bound
                // straight away and the picker closes.
                if (t.isEmpty()) {
                    createNewAndFinish(isFolderPick, realmManager, reqWidgetId)
                    return@addChangeListener
                }

                loadingView.setVisibility(View.GONE)

                val layoutDirection = sharedPrefs.getInt("key_layout_direction", 0)
                val gridSize = sharedPrefs.getInt("key_grid_size", 0)
                // Grid size 0 to 3 picks the small, medium, large or xlarge resource, and any
                // other value falls back to small; direction 0 reads the _h variant and anything
                // else the _v one. For example, gridSize 2 with direction 1 reads
                // span_count_large_v.
                var spanCount = when (gridSize) {
                    0 -> {
                        if (layoutDirection == 0) resources.getInteger(R.integer.span_count_small_h)
                        else resources.getInteger(R.integer.span_count_small_v)
                    }
                    1 -> {
                        if (layoutDirection == 0) resources.getInteger(R.integer.span_count_medium_h)
                        else resources.getInteger(R.integer.span_count_medium_v)
                    }
                    2 -> {
                        if (layoutDirection == 0) resources.getInteger(R.integer.span_count_large_h)
                        else resources.getInteger(R.integer.span_count_large_v)
                    }
                    3 -> {
                        if (layoutDirection == 0) resources.getInteger(R.integer.span_count_xlarge_h)
                        else resources.getInteger(R.integer.span_count_xlarge_v)
                    }
                    else -> {
                        if (layoutDirection == 0) resources.getInteger(R.integer.span_count_small_h)
                        else resources.getInteger(R.integer.span_count_small_v)
                    }
                }

                val isTablet = resources.getInteger(R.integer.is_tablet) == 1
                // While ads show, the span count is capped: a resource value of 6 becomes 4 on a
                // phone and 5 on a tablet.
                if (spanCount > 4 && isAdActive && !isTablet) spanCount = 4
                if (spanCount > 5 && isAdActive && isTablet) spanCount = 5


                // The click callback binds whichever item was tapped to the requested widget and
                // closes the picker.
                rvMain.adapter = AdapterCommon(
                    servicesRealmResults,
                    layoutDirection,
                    false,
                    this,
                    3,
                    mutableSetOf(),
                    mutableListOf(),
                    listOf(false).toMutableList()
                ) { clickedItem, _ ->
                    updateWidgetAndFinish(reqWidgetId, clickedItem)
                }

                setLayoutManager(layoutDirection, spanCount, rvMain)

            }

        }
    }

    /**
     * Builds an item owned by the current user (a null id when there is no user) and gives folders
     * a default title. It inserts the item in one transaction, then binds it like a picked item.
     */
    fun createNewAndFinish(isFolder: Boolean, rm: RealmManager, widgetId: Int) {
        val newItem = WeeItem().apply {
            userId = rm.getUser()?.id
        }
        newItem.isFolder = isFolder
        if (newItem.isFolder) {
            newItem.text = getString(R.string.new_folder)
        }

        val realm = rm.realmInstance
        realm?.beginTransaction()
        realm?.insert(newItem)
        realm?.commitTransaction()

        updateWidgetAndFinish(widgetId, newItem)
    }

    /**
     * The mapping is stored as strings, e.g. widget 42 maps key "42" to the item's _id. Only after
     * the widget is refreshed is RESULT_OK returned with the same id, which the host needs in
     * order to keep the widget.
     */
    fun updateWidgetAndFinish(widgetId: Int, item: WeeItem) {
        getSharedPrefsWidgetDataNew()
            .edit().putString("${widgetId}", "${item._id}").apply() //store the item's _id in the new shared prefs, keyed by widget id

        updateWidgetsCommon(widgetId, item, -1)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    /**
     * Direction 1 gives a vertical grid; 0 and any other value give a horizontal one, never
     * reversed. gridSpans counts rows when horizontal and columns when vertical.
     */
    fun setLayoutManager(direction: Int, gridSpans: Int, rv: RecyclerView) {
        val orientation = when (direction) {
            0 -> {
                RecyclerView.HORIZONTAL
            }
            1 -> {
                RecyclerView.VERTICAL
            }
            else -> {
                RecyclerView.HORIZONTAL
            }
        }

        rv.layoutManager = GridLayoutManager(
            this,
            gridSpans,
            orientation,
            false
        )
    }
}
