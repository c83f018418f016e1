/*
 * A broadcast receiver for package events that keeps the SQLite "res" and "prefs" tables, and the
 * widgets built from them, in step with installed theme packs and a pen extension. Only packages
 * whose name contains "com.obbelix.widget.stickynotes" are handled. A replaced theme pack only
 * causes every widget using it to be rebuilt. Any other event is dispatched to the theme or pen
 * handlers by package name. "res" holds a holder index range and a background index range per
 * pack, with each new pack placed after the last. addTheme and removeTheme maintain those ranges
 * and announce changes through local broadcasts.
 */
package com.obbelix.widget.stickynotes;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.RemoteViews;

public class ReceiverThemes extends BroadcastReceiver {
	private SQLiteDatabase database;
	private StickyNotesDbHelper dbHelper;
	
	/**
	 * Set in onReceive and read by the handlers it calls, together with the database fields.
	 */
	private String packageName;
	private ThemeResources themeInfo; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Package events carry data of the form "package:<name>", and the scheme-specific part is
		// that name.
		packageName = intent.getData().getSchemeSpecificPart();
        if(!packageName.contains("com.obbelix.widget.stickynotes")) return;
        
        // Any event flagged as a replacement returns after the refresh below, so a pack updated in
        // place keeps its "res" row and is neither added again nor removed.
        if(intent.getExtras().containsKey(Intent.EXTRA_REPLACING) && 
        		intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
        	if ( packageName.contains("theme") ) {
        		
        		dbHelper = StickyNotesDbHelper.getInstance(context);
                database = dbHelper.getWritableDatabase();
        		
        		// update widget layouts
                Cursor cursor = database.query("prefs", null,
    					"themebg" + "=?" + " OR " + "themeholder" + "=?",
    					new String[]{packageName, packageName}, null, null, null);
    			if (cursor.moveToFirst()) {
    				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    				int widgetId;
    		        String layoutsufix = null;
    				do {
    					widgetId = cursor.getInt(cursor.getColumnIndex("widgetid"));
    					// Rows with widgetid 0 belong to deleted widgets and are not rendered.
    					if(widgetId != Integer.valueOf(0)) {
    						layoutsufix = cursor.getString(cursor.getColumnIndex("layoutsufix"));
    				        if(layoutsufix == null || layoutsufix.isEmpty()) layoutsufix = "_2x2";
    				        // buildViews closes the per-widget cursor passed here, while the outer
    				        // cursor stays open until the loop ends.
    				        RemoteViews rViews = MyWidgetProviderExisting.buildViews(context.getApplicationContext(), widgetId,
    				        		database.query("prefs", null, "widgetid=" + widgetId, null, null, null, null), layoutsufix);
			        		appWidgetManager.updateAppWidget(widgetId, rViews);
    					}
    				} while (cursor.moveToNext());
    				
    				// The grid refresh is sent once after all widgets, and only when some row
    				// referenced the pack.
    				LocalBroadcastManager.getInstance(context).sendBroadcast(
    			    		new Intent("action_refresh_grid"));
    			}
    			cursor.close();
        	}
        	return;
        }
        
		dbHelper = StickyNotesDbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        
        // themeInfo describes the event's package and supplies its holder and background counts to
        // addTheme.
        themeInfo = new ThemeResources(context, packageName);
        
		// The two checks are independent, so a name matching both runs both handlers.
		if ( packageName.contains("theme") ) 
			handlePackageEvent(intent, context);
	            
        if ( packageName.contains("pentoolextension") ) 
        	handlePenExtension(intent.getAction(), context);

	}
	

	private void handlePackageEvent(Intent intent, Context context) {
		if(intent.getAction() == Intent.ACTION_PACKAGE_ADDED){
	    	// Packs that report needing a market install are added only when the Play Store
	    	// package com.android.vending installed them; other packs are added directly.
	    	if(themeInfo.requiresMarketInstall()){
	    		PackageManager pm = context.getPackageManager();
				String callerAppInstaller = pm.getInstallerPackageName(packageName);
				if(callerAppInstaller != null && callerAppInstaller.equals("com.android.vending")) addTheme(context);
	    	}else addTheme(context);
        }else if(intent.getAction() == Intent.ACTION_PACKAGE_REMOVED) removeTheme(context, database, packageName);
    }

	/**
	 * Every widget on the removed pack is reset to the app's bg_1 and holder_1 and rebuilt. Later
	 * packs' ranges are shifted down, the pack's "res" row is deleted, and "theme_removed" carries
	 * the removed ranges.
	 */
	public void removeTheme(Context context, SQLiteDatabase database, String packageName) {
		
    	Cursor cursor = database.query("res", null, "themepack=?",
    			new String[]{packageName}, null, null, null);
    	
		// A package that never got a "res" row causes no changes.
		if (cursor.moveToFirst()) {
        	Cursor prefsCursor = database.query("prefs", null,
					"themebg" + "=?" + " OR " + "themeholder" + "=?",
					new String[]{packageName, packageName}, null, null, null);
			if (prefsCursor.moveToFirst()) {
				int widgetID;
				boolean bg = false, holder = false;
				String layoutsufix = null;
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				do {
					bg = prefsCursor.getString(prefsCursor.getColumnIndex("themebg")).equals(packageName);
					holder = prefsCursor.getString(prefsCursor.getColumnIndex("themeholder")).equals(packageName);
					ContentValues values = new ContentValues();
					// The where clause matches every "prefs" row on the removed pack, not only the
					// cursor's current row.
					if(bg){
						values.put("themebg", context.getPackageName());
						values.put("checkedbg", "bg_1");
						database.update("prefs", values, 
								"themebg" + "=?", new String[]{packageName});
					}
					if(holder){
						values.put("themeholder", context.getPackageName());
						values.put("checkedholder", "holder_1");
						database.update("prefs", values, 
								"themeholder" + "=?", new String[]{packageName});
					}
					
					widgetID = prefsCursor.getInt(prefsCursor.getColumnIndex("widgetid"));
					if(widgetID != Integer.valueOf(0)) {
						layoutsufix = prefsCursor.getString(prefsCursor.getColumnIndex("layoutsufix"));
				        if(layoutsufix == null || layoutsufix.isEmpty()) layoutsufix = "_2x2";
				        // A fresh query is passed because buildViews closes the cursor it
				        // receives, and it reads the row after the reset above.
				        RemoteViews rViews = MyWidgetProviderExisting.buildViews(context.getApplicationContext(), widgetID,
				        		database.query("prefs", null, "widgetid=" + widgetID, null, null, null, null), layoutsufix);
		        		appWidgetManager.updateAppWidget(widgetID, rViews);
					}
					
					LocalBroadcastManager.getInstance(context).sendBroadcast(
						    new Intent("action_refresh_grid"));
					
				} while (prefsCursor.moveToNext());
			}
			prefsCursor.close();
			
			Intent removedIntent = new Intent("theme_removed");
			removedIntent.putExtra("pack", packageName);
			
			// The removed pack's ranges go on the broadcast and also become the start points for
			// the shift below.
			int holderFrom = cursor.getInt(cursor.getColumnIndex("holderfrom"));
			int holderTo = cursor.getInt(cursor.getColumnIndex("holderto"));
			int bgFrom = cursor.getInt(cursor.getColumnIndex("bgfrom"));
			int bgTo = cursor.getInt(cursor.getColumnIndex("bgto"));
			
			removedIntent.putExtra("holderfrom", holderFrom);
			removedIntent.putExtra("holderto", holderTo);
			removedIntent.putExtra("bgfrom", bgFrom);
			removedIntent.putExtra("bgto", bgTo);
			
			// shift the resource ranges of the packs that follow the removed one
			cursor.close();
			cursor = database.query("res", null, null, null, null, null, null);
			// Each row after the removed one keeps its own counts and starts where the row before it
			// now ends, the first one at the removed pack's first values.
			for(int n = 0; n < cursor.getCount(); n++){
			    cursor.moveToPosition(n);
			    if(cursor.getString(cursor.getColumnIndex("themepack")).equals(packageName))
			    	if(cursor.moveToNext()){
			    		
			    		do{
				    		holderTo = holderFrom + cursor.getInt(cursor.getColumnIndex("holderto")) - cursor.getInt(cursor.getColumnIndex("holderfrom"));
				    		bgTo = bgFrom + cursor.getInt(cursor.getColumnIndex("bgto")) - cursor.getInt(cursor.getColumnIndex("bgfrom"));
				    		ContentValues values = new ContentValues();
				    		values.put("holderfrom", holderFrom);
				    		values.put("holderto", holderTo);
				    		values.put("bgfrom", bgFrom);
				    		values.put("bgto", bgTo);
					        
					        holderFrom = holderTo + 1;
							bgFrom = bgTo + 1;
							
					        database.update("res", values, "themepack=?",
					        		new String[]{cursor.getString(cursor.getColumnIndex("themepack"))});
					        
			    		}while(cursor.moveToNext());
			    	}
			}
			
			// The row is deleted only after the shift, which needed its position to find the rows
			// that follow it.
			database.delete("res", 
					"themepack = ?", new String[]{packageName});
			
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(removedIntent);
		}
		cursor.close();
	}
	
	private void handlePenExtension(String action, Context context) {
		// The extension is recorded as a row in "pen" only when the Play Store installed it.
		if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
			
			PackageManager pm = context.getPackageManager();
			String callerAppInstaller = pm.getInstallerPackageName(packageName);
			
			if(callerAppInstaller != null && callerAppInstaller.equals("com.android.vending")){
                ContentValues values = new ContentValues();
                values.put("pen", 1);
                database.insert("pen", null, values);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(
                		new Intent("pen_extension_added"));
			}
        }else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
        	
            // The "pen" table is cleared, and the removal broadcast sent, only when "res" holds at
            // least one row.
            Cursor cursor = database.query("res", null, null, null, null, null, null);
        	if (cursor.moveToFirst()) {
        		database.delete("pen", null, null);
        		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(
        		  		new Intent("pen_extension_removed"));
        	}
        	cursor.close();
        	
        	cursor = database.query("prefs", null, 
					null, null, null, null, null);
        	// Every note's pen goes back to colour 1 and thickness 4, the same values written as
        	// defaults below.
        	if (cursor.moveToFirst()) {
        		ContentValues values = new ContentValues();
        		values.put("pencolor", 1);
        		values.put("penthikness", 4);
        		database.update("prefs", values, null, null);
        	}
        	cursor.close();
        	
        	SharedPreferences sharedPref = context.getSharedPreferences("defaults_pref", 0);
			SharedPreferences.Editor editor = sharedPref.edit();
        	editor.putInt("def_pen_size", 4);
        	editor.putInt("def_pen_color", 1);
        	editor.commit();

        }
	}

	/**
	 * The new pack starts right after the row with the highest holderto. For example, a last
	 * holderto of 9 and bgto of 6, with 3 holders and 2 backgrounds, give holders 10..12 and
	 * backgrounds 7..8.
	 */
	private void addTheme(Context context) {
		Cursor cursor = database.query("res", 
				new String[] { "holderto", "bgto" }, null, null, null, null, 
				"holderto" + " DESC");
        
        ContentValues values = new ContentValues();
		if (cursor.moveToFirst()) {
			int holdersCount = themeInfo.getHoldersCount();
			int bgsCount = themeInfo.getBgsCount();
				
			int lastHolderID = cursor.getInt(cursor.getColumnIndex("holderto"));
			int lastBgID = cursor.getInt(cursor.getColumnIndex("bgto"));
			cursor.close();
			
			values.put("themepack", packageName);
			values.put("holderfrom", lastHolderID + 1);
			values.put("holderto", holdersCount + lastHolderID);
			values.put("bgfrom", lastBgID + 1);
			values.put("bgto", bgsCount + lastBgID);
			database.insert("res", null, values);
			
			Intent intent = new Intent("theme_added");
			intent.putExtra("pack", packageName);
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
			
		}else{
			cursor.close();
			// register the built-in pack first, then add the new one after it
			values.put("themepack", context.getPackageName());
			values.put("holderfrom", 0);
			values.put("holderto", 
					context.getResources().getInteger(R.integer.holders_count) - 1);
			values.put("bgfrom", 0);
			values.put("bgto", 
					context.getResources().getInteger(R.integer.bgs_count) - 1);
			database.insert("res", null, values);
			
			addTheme(context);
		}
	}
}
