/*
 * Builds the folder widgets: each widget's row is read from the database with type 1, turned into
 * a FolderItem, and shown as the folder's name and item count, with a tap that opens
 * ActivityLauncher for that widget. A widget with no row gets the deleted layout, and onDeleted
 * removes the widgets' database entries.
 */
package com.obbelix.widget.stickynotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

public class MyWidgetProviderFolder extends AppWidgetProvider {

    /**
     * Returns the folder views, or the deleted layout for a null folder. The count is made visible
     * and the lock icon hidden on every build.
     */
    public static RemoteViews createFolderViews(Context context, int appWidgetId, FolderItem folderItem) {
        if (folderItem != null) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wl_folder);
            views.setTextViewText(R.id.tvName, folderItem.name);
            views.setViewVisibility(R.id.tvCount, View.VISIBLE);
            views.setViewVisibility(R.id.ivLock, View.INVISIBLE);
            views.setTextViewText(R.id.tvCount, String.valueOf(folderItem.itemCount));

            // Base intent for pending intent
            Intent intent = new Intent(context, ActivityLauncher.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Using the widget id as request code keeps a separate PendingIntent per widget, so
            // each tap carries its own widget id.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ivFolder, pendingIntent);

            return views;
        } else {
            return new RemoteViews(context.getPackageName(), R.layout.wl_deleted);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        NoteDatabase db = NoteDatabase.getInstance(context);
        // Also remove widget entries in database
        db.removeWidgets(appWidgetIds);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        FolderItem folder;
        NoteDatabase db = NoteDatabase.getInstance(context);
        Cursor cursor = null;
        RemoteViews views;
        // Loop for multiple widget of this kind
        for (int i = 0; i < appWidgetIds.length; i++) {
            folder = null;
            // Type 1 selects folder rows, where the note provider passes 0 for note rows.
            cursor = db.getWidgetCursor(appWidgetIds[i], 1);
            if (cursor.moveToFirst()) {
                // Widget exist in note table
                folder = new FolderItem(cursor, 0, context.getString(R.string.folder_name));
            }
            cursor.close();
            views = createFolderViews(context, appWidgetIds[i], folder);
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


}
