/*
 * Builds and refreshes the sticky-note home-screen widgets from note rows in the database and
 * per-widget values kept in the "widget_pref" preferences. onUpdate reads each widget's note and
 * current size and hands them to createRemoteViews. onAppWidgetOptionsChanged first turns the new
 * size into a grid of cells through calculateCells, stores that grid as the "wc"/"wr" keys, and
 * then rebuilds the views the same way. createRemoteViews reads those cell counts back to choose
 * the layout, background, holder and tilt padding, and connects the note text to
 * MyRemoteViewsService and taps to ConfigActivity2. onDeleted clears the database rows and the
 * per-widget preference keys.
 */
package com.obbelix.widget.stickynotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Returns the widget views for one note, or the deleted-widget layout when note is null. rw
     * and rh are the widget size from the options bundle and may be 0 when unknown; in that case
     * the size is not saved and applyPadding fetches it again itself.
     */
    public static RemoteViews createRemoteViews(Context context, int appWidgetId, Note note, int rw, int rh) {
        if (note != null) {

            // Load from shared preferences: [w]idget [c]olumns and [w]idget [r]ows
            SharedPreferences widgetPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            // Cell counts default to 2 when onAppWidgetOptionsChanged has not yet stored them for
            // this widget.
            int wc = widgetPref.getInt("wc" + appWidgetId, 2);
            int wr = widgetPref.getInt("wr" + appWidgetId, 2);

            // Single-row or single-column widgets get no holder and no tilt
            String strLayout;
            int side;
            String holder;
            // A widget only one cell wide or tall is forced to side 0 and "holder_00", which later
            // picks the plain "wl" layout with no tilt suffix.
            if(wc == 1 || wr == 1){
                side = 0;
                holder = "holder_00";
            } else {
                side = note.angle;
                holder = note.holderName();
            }
            String strBg = note.getBackgroundName();
            int alpha = note.transparency;
            // Transparency 255 keeps the plain background name, 0 swaps in "bg_none", and any
            // other value is appended, so a value of 128 turns a name into that name plus "_128".
            if (alpha == 0) {
                // No background
                strBg = "bg_none";
            } else if (alpha == 255) {
                // Default background (no transparency)
            } else {
                strBg = strBg + "_" + note.transparency;
            }
            // The layout name is built in steps: for example wc 2, wr 3, angle 6 and a holder
            // other than "holder_00" give "wl_holder_left"; angle -6 gives "_right"; any other
            // angle adds nothing.
            if (holder.equals("holder_00")) {
                strLayout = "wl";
            } else {
                strLayout = "wl" + "_holder";
            }
            switch (side) {
                case 6:{
                    if (wr != 1) {
                        strLayout = strLayout + "_left";
                    }
                    break;
                }
                case -6:{
                    if (wr != 1) {
                        strLayout = strLayout + "_right";
                    }
                    break;
                }
            }
            // getIdentifier returns 0 when no resource has that name; the background and holder
            // below fall back to bg_00 and holder_01 in that case.
            int layoutId = context.getResources().getIdentifier(strLayout, "layout", context.getPackageName());
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            // Background
            int bgLayout = context.getResources().getIdentifier(strBg, "layout", context.getPackageName());
            if (bgLayout <= 0) { // fallback
                bgLayout = R.layout.bg_00;
            }
            RemoteViews viewsBg = new RemoteViews(context.getPackageName(), bgLayout);
            // The container is emptied before adding so a repeated update does not stack a second
            // background on top of the first.
            views.removeAllViews(R.id.rlBg);
            views.addView(R.id.rlBg, viewsBg);
            // Holder
            if (strLayout.contains("holder")) {
                bgLayout = context.getResources().getIdentifier(holder, "layout", context.getPackageName());
                if (bgLayout <= 0) { // fallback
                    bgLayout = R.layout.holder_01;
                }
                viewsBg = new RemoteViews(context.getPackageName(), bgLayout);
                views.removeAllViews(R.id.rlHolder);
                views.addView(R.id.rlHolder, viewsBg);
            }
            // Padding for tilted layouts
            if (strLayout.contains("left") || strLayout.contains("right")) {
                applyPadding(strLayout, rh, rw, context, appWidgetId, views);
            }
            // Drawing
            byte[] drawingBlob = note.drawingBytes;
            Bitmap drawingBitmap = null;
            if (drawingBlob != null) {
                drawingBitmap = BitmapFactory.decodeByteArray(drawingBlob, 0, drawingBlob.length);
            }
            // Called even with a null bitmap, so a note without a drawing clears any earlier
            // image.
            views.setImageViewBitmap(R.id.ivDrawing, drawingBitmap);
            // Save current widget size in shared preferences, when known
            if (rw != 0 && rh != 0) {
                SharedPreferences.Editor editor = widgetPref.edit();
                editor.putInt("ww" + appWidgetId, rw);
                editor.putInt("wh" + appWidgetId, rh);
                editor.apply();
            }
            // Adapter service for the note text
            Intent serviceIntent = new Intent(context, MyRemoteViewsService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent equality ignores extras, so the intent's own URI is set as its data to make
            // it differ per widget and keep each widget's list adapter separate.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            serviceIntent.putExtra("text", note.text);
            serviceIntent.putExtra("color", note.textColor);
            serviceIntent.putExtra("align", note.textAlign);
            serviceIntent.putExtra("size", note.textSize);
            serviceIntent.putExtra("font", note.font);
            views.setRemoteAdapter(R.id.lvLayout, serviceIntent);
            // Base intent for pending intent
            Intent intent = new Intent(context, ConfigActivity2.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Premium access
            SharedPreferences mainPref = context.getSharedPreferences("activity_pref", Context.MODE_PRIVATE);
            // The flag is true only when the stored preference string equals the fixed value; a
            // missing preference yields "" and so false. It is passed on to the configuration
            // activity as an extra.
            String mp = mainPref.getString("hgfvlkjccvhbhgcycl7645", "");
            boolean paidItems = false;
            if(mp.equals("jhfzazkhjoiu6ry76tfvjk")){
                paidItems = true;
            }
            ActivityLauncher.logMessage("in widget provider" + paidItems);
            intent.putExtra("extra_paid_items_enabled", paidItems);
            // Using the widget id as request code keeps one PendingIntent per widget, so one
            // widget's extras do not replace another's. It is mutable because a list-item template
            // has to be filled in by each item's fill-in intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_MUTABLE);
            // With text, the list items cover the widget and take the tap through the template;
            // with none, the touch icon is shown and receives the tap directly.
            if (note.text != null && !note.text.isEmpty()) {
                // There is text, so hide the touch icon and use pending intent on list view items
                views.setViewVisibility(R.id.ivTouch, View.GONE);
                views.setPendingIntentTemplate(R.id.lvLayout, pendingIntent);
            } else {
                // No text, so display the touch icon and use pending intent on it
                views.setViewVisibility(R.id.ivTouch, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.ivTouch, pendingIntent);
            }
            return views;
        } else {
            return new RemoteViews(context.getPackageName(), R.layout.wl_deleted);

        }
    }

    /**
     * Runs when the widget is resized. Portrait takes min width and max height, landscape max
     * width and min height, as the widget's size in that orientation. The list data is then
     * invalidated so the text adapter redraws for the new size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // See the dimensions and
        // get the layout for that size
        int rw;
        int rh;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait widget size
            rw = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            rh = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        } else {
            // Landscape widget size
            rw = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            rh = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        }
        RemoteViews views = createSizedViews(context, rw, rh, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvLayout);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Removes the widgets' database entries and their "ww", "wh", "wc" and "wr" preference keys;
     * commit writes the removals before returning.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        NoteDatabase db = NoteDatabase.getInstance(context);
        SharedPreferences widgetPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetPref.edit();
        // Also remove widget entries in database
        db.removeWidgets(appWidgetIds);
        for (int value : appWidgetIds) {
            editor.remove("ww" + value)
                .remove("wh"+ value)
                .remove("wc"+ value)
                .remove("wr"+ value);
        }
        editor.commit();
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

    /**
     * Each widget is rebuilt from its note row, selected with type 0. When no row exists the note
     * stays null and the deleted layout is shown; rw and rh stay 0 when the row or the options
     * bundle is missing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Note note;
        int rw;
        int rh;
        NoteDatabase db = NoteDatabase.getInstance(context);
        Cursor cursor = null;
        RemoteViews views;
        // Loop for multiple widget of this kind
        for (int i = 0; i < appWidgetIds.length; i++) {
            note = null;
            rw = 0;
            rh = 0;
            cursor = db.getWidgetCursor(appWidgetIds[i], 0);
            if (cursor.moveToFirst()) {
                // Widget exist in note table
                note = new Note(cursor, 0, context);
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
                // Options may be null
                if (options != null) {
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // Portrait widget size
                        rw = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                        rh = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                    } else {
                        // Landscape widget size
                        rw = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                        rh = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                    }
                }
            }
            // Each cursor is closed within its own pass, since the next pass replaces the
            // variable.
            cursor.close();
            views = createRemoteViews(context, appWidgetIds[i], note, rw, rh);
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
        // One call for all ids tells each list to reload its text from the adapter service.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lvLayout);
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Converts the new size into a column and row count capped at 4 and saves them as "wc"/"wr"
     * before building the views, because createRemoteViews reads those keys to pick the layout and
     * tilt. calculateCells never returns less than 1, so the lower bound leaves any count below 2
     * at 1.
     */
    private RemoteViews createSizedViews(Context context, int rw, int rh, int appWidgetId) {
        // Rows & Cols
        int rows = calculateCells(rh);
        int cols = calculateCells(rw);
        // 4x4 is the maximum
        if (cols > 4) {
            cols = 4;
        }
        if (cols < 2) {
            cols = 1;
        }
        if (rows > 4) {
            rows = 4;
        }
        if (rows < 2) {
            rows = 1;
        }
        // Get the notes content
        NoteDatabase db = NoteDatabase.getInstance(context);
        Note note = null;
        Cursor cursor = db.getWidgetCursor(appWidgetId, 0);
        RemoteViews views = null;
        if (cursor.moveToFirst()) {
            // Widget exist in note table
            note = new Note(cursor, 0, context);
        }
        // Save rows & columns in shared preferences
        SharedPreferences pref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("wc" + appWidgetId, cols);
        editor.putInt("wr" + appWidgetId, rows);
        editor.apply();
        // Create views
        views = createRemoteViews(context, appWidgetId, note, rw, rh);
        cursor.close();
        return views;
    }

    /**
     * Sets padding on fLayout so the tilted note fits. When the passed size is 0 it is read from
     * the widget options, using the same orientation rule as the callers.
     */
    private static void applyPadding(String strLayout, int rhPar, int rwPar, Context context, int appWidgetId, RemoteViews views) {
        int rh = rhPar;
        int rw = rwPar;
        if (rh == 0 || rw == 0) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait widget size
                rw = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                rh = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            } else {
                // Landscape widget size
                rw = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                rh = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }
        }
        // Shared pref
        SharedPreferences pref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // Screen density
        float dpi = context.getResources().getDisplayMetrics().density;
        // Paddings
        int cols = pref.getInt("wc" + appWidgetId, 2);
        int rows = pref.getInt("wr" + appWidgetId, 2);
        // When the size is still unknown, padding is a rough value from the cell counts and
        // density: with 2 columns, 2 rows and density 2, x is 24, y is 12 and bottom is 24;
        // without a holder y becomes 24 as well.
        if (rh == 0 || rw == 0) {
            int x = (int) (3 * cols * dpi + 3 * rows * dpi);
            int y = (int) (3 * rows * dpi);
            int bottom = y * rows;
            if (!strLayout.contains("holder")) {
                y = y * rows;
            }
            views.setViewPadding(R.id.fLayout, x, y, x, bottom);
        } else {
            // Handle padding according to the bounding box of the rotated rectangle
            double radAngle; // In radians
            if (strLayout.contains("left")) {
                radAngle = Math.toRadians(350);
            } else {
                radAngle = Math.toRadians(10);
            }
            int x0, y0, edgeX0, edgeY0, ppx, ppy;
            x0 = (int) (rh * Math.abs(Math.cos(radAngle)));
            y0 = (int) (rh * Math.abs(Math.sin(radAngle)));
            edgeX0 = (int) (rw * Math.abs(Math.sin(radAngle))) + x0;
            edgeY0 = (int) (rw * Math.abs(Math.cos(radAngle))) + y0;
            ppx = edgeX0 - rh;
            ppy = edgeY0 - rw;
            ppx = ppx + (int) (cols * dpi);
            ppy = ppy + (int) (rows * dpi);
            // Left and right get ppy, top and bottom get ppx; with the example above and 2
            // columns, 2 rows at density 2 that is 17, 36, 17, 36.
            views.setViewPadding(R.id.fLayout, ppy, ppx, ppy, ppx);
        }
    }

    /**
     * Counts cells for a size: the loop stops at the first count where cells*70-30 reaches the
     * size, and one less is returned. A size of 110 gives 1, 180 gives 2, 250 gives 3; 0 or a
     * negative size gives 1.
     */
    private static int calculateCells(int size) {
        int cells = 2;
        while ((cells * 70) - 30 < size) {
            cells++;
        }
        return cells - 1;
    }
}
