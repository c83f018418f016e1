/*
 * An app-widget provider that renders each sticky-note widget from its row in the SQLite "prefs"
 * table, keyed by widgetid. When a widget has no row, it falls back to values ConfigActivity
 * stored in shared preferences, and failing that to a deleted-note layout. onUpdate,
 * onAppWidgetOptionsChanged and the public builders all end in the private buildRemoteViews. That
 * method picks a layout name from the holder, the background theme packs and the note angle, adds
 * theme layouts from other packages into it, and attaches the list adapter service and the
 * configure PendingIntent. Resizing rewrites the row's layoutsufix as "_RxC", which the tilt
 * padding later parses.
 */
package com.obbelix.widget.stickynotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

public class MyWidgetProviderExisting extends AppWidgetProvider {
	/**
	 * Holds the cursor of the widget being rebuilt in onUpdate; buildRemoteViews closes it after
	 * reading.
	 */
	private Cursor cursor;
	private SQLiteDatabase database;
	private StickyNotesDbHelper dbHelper;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		dbHelper = StickyNotesDbHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// Removed widgets keep their row with widgetid 0, and ReceiverThemes skips rows whose
		// widgetid is 0 when refreshing.
		values.put("widgetid", 0);
		
		for (int widgetID : appWidgetIds) {
			database.update("prefs", values, 
					"widgetid=" + widgetID, null);
		}
		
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
		context.getSharedPreferences("widget_pref", 0);
		
		dbHelper = StickyNotesDbHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();

		int widgetID;
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			widgetID = appWidgetIds[i];
			cursor = database.query("prefs", null,
					"widgetid=" + widgetID, null, null, null, null);
			
			String layoutsufix = null;
			// Only the first matching row is read; no row, or a null or empty suffix, leaves
			// "_2x2".
			if (cursor.moveToFirst()) layoutsufix = cursor.getString(cursor.getColumnIndex("layoutsufix"));
	        if(layoutsufix == null || layoutsufix.isEmpty()) layoutsufix = "_2x2";

	        int width = 0, height = 0;
	        // Minimum sizes are in dp and stay 0 when the host gives no options, which makes
	        // applyPadding fetch them again.
	        Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
	        if (opts != null) {
	        	width = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	        	height = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	        }
	        
			// buildRemoteViews closes this cursor, so each pass of the loop queries a fresh one.
			RemoteViews rViews = buildViewsSized(context, appWidgetIds[i], cursor, layoutsufix, width, height);
			appWidgetManager.updateAppWidget(appWidgetIds[i], rViews);
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Unsized build: width and height 0 make applyPadding look up the widget's current options
	 * itself.
	 */
	public static RemoteViews buildViews(Context context, int widgetID, Cursor cursor, String layoutsufix) {
		return buildRemoteViews(context, widgetID, cursor, layoutsufix, 0, 0);
	}
	
	public static RemoteViews buildViewsSized(Context context, int widgetID, Cursor cursor, String layoutsufix, int width, int height) {
		return buildRemoteViews(context, widgetID, cursor, layoutsufix, width, height);
	}
	
	/**
	 * Views of one widget (ConfigActivity calls it after OK): from its "prefs" row as onUpdate builds
	 * them when it has one, otherwise from what ConfigActivity committed to its preferences.
	 */
	public static RemoteViews buildRemoteViews(Context context, int widgetID) {
		// The id is bound as a query argument, and the suffix default matches onUpdate's.
		Cursor cursor = StickyNotesDbHelper.getInstance(context).getWritableDatabase().query("prefs", null,
				"widgetid=?", new String[]{String.valueOf(widgetID)}, null, null, null);
		String layoutsufix = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("layoutsufix")) : null;
		if(layoutsufix == null || layoutsufix.isEmpty()) layoutsufix = "_2x2";
		return buildRemoteViews(context, widgetID, cursor, layoutsufix, 0, 0);
	}

	/** A widget without a "prefs" row, from what ConfigActivity committed to its preferences. */
	private static RemoteViews buildFromConfig(Context context, int widgetID) {
		SharedPreferences sp = context.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
		RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.wl_holder);
		// Keys are a ConfigActivity constant followed by the widget id, e.g. WIDGET_COLOR + 7;
		// with no stored colour the note_postit_01 drawable is used.
		rViews.setInt(R.id.rlBg, "setBackgroundResource", sp.getInt(ConfigActivity.WIDGET_COLOR + widgetID, R.drawable.note_postit_01));
		// "No holder" is stored as a transparent colour, 0, which leaves the holder without a drawable.
		rViews.setInt(R.id.rlHolder, "setBackgroundResource", sp.getInt(ConfigActivity.SELECTED_HOLDER + widgetID, 0));
		float dpi = context.getResources().getDisplayMetrics().density;
		// The stored top margin is in dp and is scaled by density, e.g. 12 at density 2.0 gives 24
		// px.
		rViews.setViewPadding(R.id.lvLayout, 0, (int) (sp.getInt(ConfigActivity.WIDGET_MARGIN_TOP + widgetID, 0) * dpi), 0, 0);
		// The list factory reads the text, its size and lines from the same preferences.
		Intent intent = new Intent(context, MyRemoteViewsService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Storing the intent's own URI as its data makes intents for different widgets compare
		// unequal, so the system keeps a separate list adapter per widget instead of reusing one.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		rViews.setRemoteAdapter(R.id.lvLayout, intent);
		Intent configIntent = new Intent(context, ConfigActivity.class);
		configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Using the widget id as the request code keeps each widget's PendingIntent distinct;
		// FLAG_MUTABLE lets list items fill in the template.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetID, configIntent, PendingIntent.FLAG_MUTABLE);
		// As for a row: under 3 lines the touch overlay takes the click, otherwise the list does.
		if (sp.getInt(ConfigActivity.WIDGET_LINES + widgetID, 0) < 3) {
			rViews.setOnClickPendingIntent(R.id.ivTouch, pendingIntent);
		} else {
			rViews.setViewVisibility(R.id.ivTouch, View.GONE);
			rViews.setPendingIntentTemplate(R.id.lvLayout, pendingIntent);
		}
		return rViews;
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

		RemoteViews newRemoteViews = updateLayoutForSize(context, minWidth, minHeight, appWidgetId);
		appWidgetManager.updateAppWidget(appWidgetId, newRemoteViews);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
	
	private RemoteViews updateLayoutForSize(Context context, int minWidth, int minHeight, int appWidgetId) {
		// Heights choose columns and widths choose rows, each capped at 4, e.g. minWidth 250 and
		// minHeight 110 give rows 3 and columns 1.
		int columns = columnsForWidth(minHeight);
		int rows = columnsForWidth(minWidth);
		if(rows > 4) rows = 4;
		if(rows < 2) rows = 1;
		if(columns > 4) columns = 4;
		if(columns < 2) columns = 1;
		
		dbHelper = StickyNotesDbHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
		Cursor cursor = database.query("prefs", null,
				"widgetid=" + appWidgetId, null, null, null, null);
		// With that example the suffix is "_3x1". The row is rewritten only if it exists, and the
		// cursor is passed on either way.
		String layoutsufix = "_" + String.valueOf(rows) + "x" + String.valueOf(columns);
		if(cursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("layoutsufix", layoutsufix);
			database.update("prefs", values, 
					"widgetid=" + appWidgetId, null);
		}
		return buildRemoteViews(context, appWidgetId, cursor, layoutsufix, minWidth, minHeight);
	}
	
	/**
	 * Returns one less than the first count from 2 whose count*70 - 30 reaches width. Widths up to
	 * 110 give 1, 111 to 180 give 2, and 181 to 250 give 3.
	 */
	private static int columnsForWidth(int width){
		final int MASTER_SIZE = 70, MASTER_SIZE_OFFSET = 30;
		
		int col = 2;
		while((col*MASTER_SIZE) - MASTER_SIZE_OFFSET < (int)width ) col++; 
		col--;
		return col;
	}

	private static RemoteViews buildRemoteViews(Context context, int widgetID, Cursor cursor, String layoutsufix, int minWidth, int minHeight) {
		RemoteViews rViews;
		if (cursor.moveToFirst()) {
			String packageNamePrefs = context.getPackageName();
			
			String checkedbg = cursor.getString(cursor.getColumnIndex("checkedbg"));
			String checkedholder = "holder_1";
			String themeholderPackage = packageNamePrefs;
			int noteangle = 0;
			// A suffix containing "1", meaning a single row or column, keeps the app's holder_1
			// and angle 0, so such sizes get neither a holder layout nor a tilt.
			if(!layoutsufix.contains("1")) {
				noteangle = cursor.getInt(cursor.getColumnIndex("noteangle"));
	        	themeholderPackage = cursor.getString(cursor.getColumnIndex("themeholder"));
	        	checkedholder = cursor.getString(cursor.getColumnIndex("checkedholder"));
			}
        	
        	// pen layout
        	byte[] blob = cursor.getBlob(cursor.getColumnIndex("penpath"));
        	
        	// text view
        	int textLines = cursor.getInt(cursor.getColumnIndex("textlines"));
        	
        	// master theme pack name
        	String themeBgPackage = cursor.getString(cursor.getColumnIndex("themebg"));
        	
        	// set list view theme
        	ThemeResources res = new ThemeResources(context, themeBgPackage);
        	ThemeResources resHolder = new ThemeResources(context, themeholderPackage);
        	
        	// middle part of xml layout name
        	String themeName = "wl";
        	// The "_holder" variant is chosen unless the holder is the app's own holder_1.
        	if(!(themeholderPackage.equals(context.getPackageName()) && checkedholder.equals("holder_1")))
        		themeName += "_holder";
        	
        	// Angle -10 appends "_right" and 10 appends "_left", e.g. "wl_holder_left"; any other
        	// angle keeps the name as it is.
        	switch(noteangle){
	        	case -10:
	        		if(!layoutsufix.contains("1")) themeName = themeName + "_" + "right";
	        		break;
	        	case 10:
	        		if(!layoutsufix.contains("1")) themeName = themeName + "_" + "left";
	        		break;
        	}
        	
        	// xml layout name
        	rViews = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier(themeName, "layout", context.getPackageName()));
        	
        	// set bg
        	int bgResourceID = res.getResourceId(checkedbg, "layout");
        	// A non-positive id falls back to the app's bg_1. res is rebuilt for the app so that
        	// the ivDrawing and lvLayout ids below come from the same package.
        	if(bgResourceID <= 0) {
        		themeBgPackage = context.getPackageName();
        		bgResourceID = R.layout.bg_1;
        		res = new ThemeResources(context, themeBgPackage);
        	}
        	// The background layout is inflated from the theme pack's own package and replaces
        	// whatever rlBg held.
        	RemoteViews remBg = new RemoteViews(themeBgPackage, bgResourceID);
        	rViews.removeAllViews(R.id.rlBg);
        	rViews.addView(R.id.rlBg, remBg);
            
        	// set holder
            if(themeName.contains("holder")){
            	int resourceIdHolder = resHolder.getResourceId(checkedholder, "layout");
            	// Same fallback for the holder, to the app's holder_2 layout.
            	if(resourceIdHolder <= 0) {	
            		themeholderPackage = context.getPackageName();
            		resourceIdHolder = R.layout.holder_2;
            		resHolder = new ThemeResources(context, themeholderPackage);
            	}
            	RemoteViews remHolder = new RemoteViews(themeholderPackage, resourceIdHolder);
                rViews.removeAllViews(R.id.rlHolder);
            	rViews.addView(R.id.rlHolder, remHolder);
            }
        	
        	// rotation & padding
        	if(themeName.contains("left") || themeName.contains("right"))
        		applyPadding(themeName, minHeight, minWidth, context, widgetID, layoutsufix, rViews);
        	
        	// paint
        	Bitmap drawingBitmap = null;
        	if(blob != null)
        		drawingBitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        	// The drawing view id comes from the background's resources; with no penpath blob a
        	// null bitmap is set.
        	rViews.setImageViewBitmap(res.getResourceId("ivDrawing", "id"), drawingBitmap);
            
            // set listview adapter
        	int resourceIdLayout = res.getResourceId("lvLayout", "id");
        	int resourceIdTouch = res.getResourceId("ivTouch", "id");
            final Intent intent = new Intent(context, MyRemoteViewsService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // The note text and its colour, alignment and size travel as extras on the adapter
            // intent for the list's factory.
            intent.putExtra("text", cursor.getString(cursor.getColumnIndex("notetext")));
            intent.putExtra("color", cursor.getInt(cursor.getColumnIndex("textcolor")));
            intent.putExtra("align", cursor.getInt(cursor.getColumnIndex("textalign")));
            intent.putExtra("size", cursor.getInt(cursor.getColumnIndex("textsize")));
			rViews.setRemoteAdapter(resourceIdLayout, intent);
			
			// pending intent
	        Intent configIntent = new Intent(context, ConfigActivity.class);
			configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
	        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
	        PendingIntent pendingIntent = PendingIntent.getActivity(
	        		context, widgetID, configIntent, 0);
	        
	        
			// Under 3 text lines the full-size overlay opens the configuration. At 3 or more the
			// overlay is hidden and list items fill in the template instead.
			if (textLines < 3) {
				rViews.setViewVisibility(resourceIdTouch, View.VISIBLE);
				rViews.setOnClickPendingIntent(resourceIdTouch, pendingIntent);
			}else{
				rViews.setViewVisibility(resourceIdTouch, View.GONE);
				rViews.setPendingIntentTemplate(resourceIdLayout, pendingIntent);	
			}
			
		}else if (context.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE).contains(ConfigActivity.WIDGET_TEXT + widgetID)) {
			// No row, but ConfigActivity stored this widget.
			rViews = buildFromConfig(context, widgetID);
		}else {
			// With neither a row nor a stored configuration, the widget shows the deleted-note
			// layout.
			rViews = new RemoteViews(context.getPackageName(), R.layout.wl_deleted);
		}
		cursor.close();
		return rViews;
	}

	private static void applyPadding(String themeName, int minHeight, int minWidth, Context context, int widgetID, String layoutsufix, RemoteViews rViews) {
        // get sizes if this method is called without them
    	if(minHeight == 0 || minWidth == 0){
        	Bundle opts = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetID);
            if (opts != null) {
            	minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            	minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }
    	}
    	
        float dpi = context.getResources().getDisplayMetrics().density; 
        int angleDeg = 10;
        int padH = 0, padV = 0;
        // Reads the digits at positions 1 and 3 of "_RxC", so "_3x2" gives rows=3 and columns=2.
        int rows = Integer.valueOf(layoutsufix.substring(1, 2));
        int columns = Integer.valueOf(layoutsufix.substring(3, 4));
        
        // Without sizes, padding grows with the grid. For example "_3x2" at density 2 gives padV
        // 12, padH 12 + 18 = 30 and bottom 24. Only layouts without a holder also scale the top by
        // columns, here to 24.
        if(minHeight == 0 || minWidth == 0){
    		padV = 3 * columns * (int)dpi;
    		padH = 3 * rows * (int)dpi + padV;
    		int padBottom = padV * columns;
    		if(!themeName.contains("holder")) padV *= columns;
    		rViews.setViewPadding(R.id.fLayout, padH, padV, padH, padBottom);
        }else{
        	double angleRad = 0;
        	// 350 degrees has the same absolute sine and cosine as 10, so left and right tilts pad
        	// alike.
        	if(themeName.contains("left")) angleRad = Math.toRadians(360 - angleDeg);
        	else angleRad = Math.toRadians(angleDeg);
        	// These give the bounding box of the rotated rectangle. For minHeight 200 and minWidth
        	// 100 that is 196 + 17 = 213 wide and 34 + 98 = 132 high.
        	int naturalWidth = (int)( minHeight * Math.abs( Math.cos(angleRad) ) ) + (int)( minWidth * Math.abs( Math.sin(angleRad) ) );
            int naturalHeight = (int)( minHeight * Math.abs( Math.sin(angleRad) ) ) + (int)( minWidth * Math.abs( Math.cos(angleRad) ) );
            // Padding is the growth over the unrotated size plus a density term. Continuing the
            // example with "_2x2" at density 2: hPadding = 213 - 200 + 4 = 17 and vPadding = 132 -
            // 100 + 2*2*2 = 40.
            int hPadding = naturalWidth - minHeight + rows * (int)dpi;
            int vPadding = naturalHeight - minWidth + columns * (int)dpi * (int)dpi;
            // vPadding goes on the left and right, and hPadding on the top and bottom.
            rViews.setViewPadding(R.id.fLayout, vPadding, hPadding, vPadding, hPadding);
        }
	}
	
}
