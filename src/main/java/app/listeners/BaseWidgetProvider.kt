/*
 * Keeps home-screen widgets in step with their notes, using shared preferences that map each
 * widget id, as a string, to a stored item id. onUpdate and onAppWidgetOptionsChanged find the
 * item through the shared NoteSyncRepository instance and draw it with updateWidgetsCommon.
 * onDeleted drops the mapping. While the repository's local realm is still null, onUpdate hands
 * the work to a WidgetUpdateObserver, which later calls updateWidgets.
 */
package app.listeners

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.getSharedPrefsWidgetDataNew
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommon
import io.realm.Realm
import kotlin.jvm.internal.Ref

/**
 * layoutType is passed unchanged to every updateWidgetsCommon call, so each subclass chooses its
 * layout through the value it passes here.
 */
abstract class BaseWidgetProvider(val layoutType: Int) : AppWidgetProvider() {
    /**
     * onUpdate sets this while it waits for the local realm, and WidgetUpdateObserver sets it back
     * to null after its single run.
     */
    var pendingObserver: WidgetUpdateObserver? = null

    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        var widgetItem: WeeItem? = null
        if (context != null) {
            val widgetItemId = context.getSharedPrefsWidgetDataNew().getString(appWidgetId.toString(), null)
            if (widgetItemId != null) {
                val realmManager = NoteSyncRepository.instance ?: NoteSyncRepository()
                NoteSyncRepository.instance = realmManager
                widgetItem = realmManager.findItem(widgetItemId)
            }
        }
        // The widget is redrawn only when its item was found and has a nonzero font, a nonzero
        // angle or a zero bgTheme; in every other case a resize leaves the widget unchanged.
        if (widgetItem != null &&
            (widgetItem.font != 0 ||
            widgetItem.angle != 0 ||
            widgetItem.bgTheme == 0) &&
            context != null) {
            context.updateWidgetsCommon(appWidgetId, widgetItem, layoutType)
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        if (appWidgetIds != null && context != null) {
            val prefEdit = context.getSharedPrefsWidgetDataNew().edit()
            // All removals are collected in one editor and written with a single apply.
            for (id in appWidgetIds) {
                prefEdit.remove(id.toString())
            }
            prefEdit.apply()
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val realmHolder = Ref.ObjectRef<NoteSyncRepository>()
        try {
            // If building the repository throws, Realm.init runs and the lookup is tried once
            // more; an exception from that retry is not caught.
            val instance = NoteSyncRepository.instance ?: NoteSyncRepository()
            NoteSyncRepository.instance = instance
            realmHolder.element = instance
        } catch (e: Exception) {
            Realm.init(context)
            val instance = NoteSyncRepository.instance ?: NoteSyncRepository()
            NoteSyncRepository.instance = instance
            realmHolder.element = instance
        }

        val repository = realmHolder.element
        if (repository != null) {
            if (repository.getLocalRealm() == null) {
                // Wait until the local realm is available before updating the widgets
                if (pendingObserver == null) {
                    pendingObserver = WidgetUpdateObserver(this@BaseWidgetProvider, context, appWidgetIds, realmHolder)
                    realmHolder.element.getLocalRealmLiveData().observeForever(pendingObserver!!)
                }
            } else {
                updateWidgets(context, appWidgetIds, realmHolder.element)
            }
        }
    }

    /**
     * This is public so WidgetUpdateObserver can call it once the realm exists. Widgets with no
     * stored item id are skipped, and a failure on one widget is printed without stopping the
     * others.
     */
    fun updateWidgets(context: Context, appWidgetIds: IntArray, realmManager: NoteSyncRepository) {
        val widgetPrefs = context.getSharedPrefsWidgetDataNew()

        for (id in appWidgetIds) {
            val itemIdString = widgetPrefs.getString(id.toString(), null)
            itemIdString?.let { updateId ->
                try {
                    val widgetItem = realmManager.findItem(updateId)
                    context.updateWidgetsCommon(id, widgetItem, layoutType)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
