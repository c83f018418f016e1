/*
 * Refreshes home-screen widgets of one widget type, each showing a stored item looked up through
 * RealmManager. Shared preferences map each widget id, as a string key, to an item id; onUpdate
 * resolves those ids and passes each item to updateWidgetsCommon, and onDeleted removes the
 * mappings. If the realm isn't ready, onUpdate waits for it through a one-shot observer.
 */
package com.obbelix.widget.stickynotes

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.Observer

import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.getSharedPrefsWidgetDataNew
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommon

import io.realm.Realm

open class WeeWidgetProviderCommon(
    private val widgetType: Int
): AppWidgetProvider() {

    /**
     * Non-null while an update is waiting for the realm to become available.
     */
    private var realmObserver: Observer<Realm>? = null

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // If RealmManager.get() throws, Realm is initialized with this context and get() is tried
        // once more; a null result ends the update.
        val rm = try {
            RealmManager.get()
        }
        catch (e: Exception) {
            // Realm may not be initialized yet: initialize it here and retry
            Realm.init(context)
            RealmManager.get()
        } ?: return

        if (rm.getRealmNullable() == null) {
            // Only one observer waits at a time; while it waits, later calls return and their
            // appWidgetIds are not updated by this call.
            if (realmObserver != null) { return }

            realmObserver = Observer {
                // The realm instance was not ready yet; the live data notifies us
                // once it has been created, and the update is performed then.
                performUpdate(context, appWidgetIds, rm)

                // the observer is only needed once
                rm.realm.removeObserver(realmObserver!!)
                // Clearing it lets a later onUpdate register a new observer.
                realmObserver = null
            }

            rm.realm.observeForever(realmObserver!!)
        }
        else {
            performUpdate(context, appWidgetIds, rm)
        }
    }

    private fun performUpdate(context: Context, appWidgetIds: IntArray, rm: RealmManager) {
        with(context.getSharedPrefsWidgetDataNew()) {
            for (appWidgetId in appWidgetIds) {
                // The widget id string is the preferences key whose value is the item id.
                with(appWidgetId.toString()) {
                    // retrieve id of item
                    getString(this, null)?.let { itemId ->
                        try {
                            // A failure on one widget is caught here, so the loop goes on to the
                            // remaining ids.
                            context.updateWidgetsCommon(appWidgetId, rm.getItem(itemId), widgetType)
                        }
                        catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        if (appWidgetIds == null) { return }
        context?.getSharedPrefsWidgetDataNew()?.edit()?.run {
            for (appWidgetId in appWidgetIds) {
                remove(appWidgetId.toString())
            }
            apply()
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

        val item = getItem(appWidgetId, context) ?: return
        // Redraws only if font or angle is non-zero or bgTheme is zero; with font 0, angle 0 and
        // bgTheme 2, nothing is redrawn.
        if (item.font != 0 || item.angle != 0 || item.bgTheme == 0) {
            context?.run {
                updateWidgetsCommon(appWidgetId, item, widgetType)
            }
        }
    }

    private fun getItem(wId: Int, context: Context?): WeeItem? {
        if (context == null) { return null }
        // A widget with no stored item id yields null, so the caller returns early.
        val itemId = context.getSharedPrefsWidgetDataNew().getString(wId.toString(), null) ?: return null
        return RealmManager.get().getItem(itemId)
    }
}
