package com.obbelix.widget.stickynotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the single row of the widget's list, built from the preferences of one widget id.
 */
class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
	
    /**
     * One row holds the whole note, so the only position is 0 and its id stays stable.
     */
    private static final int mCount = 1;
    private List<ImageView> mWidgetItems = new ArrayList<ImageView>();
    private Context mContext;
    private int mAppWidgetId;
    private Intent mIntent;
    
    public ListRemoteViewsFactory(Context context, Intent intent)
    {
        mContext = context;
        mIntent = intent;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
       
    }
    
    @Override
    public void onCreate() {
    }
    
    @Override
    public void onDestroy() {
        mWidgetItems.clear();
    }
    
    @Override
    public int getCount() {
        return mCount;
    }
    
    @Override
    public RemoteViews getViewAt(int position) {
    	
       // SharedPreferences holding the note and its settings
    	SharedPreferences sp;
    	// Preferences are read on every call, so a notifyAppWidgetViewDataChanged after a commit
    	// shows new values without any work in onDataSetChanged.
    	sp = mContext.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
    	String note = sp.getString(ConfigActivity.WIDGET_TEXT + mAppWidgetId, null);
    	// A widget not configured here (the providers' adapter intents carry the note as "text").
    	if (note == null) note = mIntent.getStringExtra("text");
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
        // Setting note text
        if(note != null && !note.isEmpty()) {
	        // The providers' adapter intents carry the note's style from its row: "color" a 1-based
	        // index into ConfigActivity2.TEXT_COLORS, "size" in sp, "align" a gravity; 0 is a column left empty.
	        int color = mIntent.getIntExtra("color", 0), size = mIntent.getIntExtra("size", 0);
	        rv.setTextColor(R.id.tvText, sp.getInt(ConfigActivity.TEXT_COLOR + mAppWidgetId, color > 0 ? ConfigActivity2.TEXT_COLORS[color - 1] : Color.BLACK));
	        rv.setTextViewText(R.id.tvText, note);
	        rv.setTextViewTextSize(R.id.tvText, TypedValue.COMPLEX_UNIT_SP, sp.getInt(ConfigActivity.TEXT_SIZE + mAppWidgetId, size > 0 ? size : 18));
	        if (mIntent.hasExtra("align")) rv.setInt(R.id.tvText, "setGravity", mIntent.getIntExtra("align", 0));
	        // If a note doesn't occupy three lines, ensure that height stays minimum
	        if(sp.getInt(ConfigActivity.WIDGET_LINES + mAppWidgetId, 0) < 3) {
	        	rv.setInt(R.id.tvText, "setHeight", (int) mContext.getResources().getDimension(R.dimen.tv_height));
	        }
        } else {
        	// The placeholder text uses a fixed 16sp, not the note's chosen size.
        	rv.setTextColor(R.id.tvText, sp.getInt(ConfigActivity.EMPTY_TEXT_COLOR + mAppWidgetId,
        			mContext.getResources().getColor(R.color.empty_list_txt_color_dark)));
        	rv.setTextViewText(R.id.tvText, mContext.getString(R.string.emty_note_text));
        	rv.setTextViewTextSize(R.id.tvText, TypedValue.COMPLEX_UNIT_SP, 16);
        	// If note is empty, ensure that height stays minimum *always*
        	rv.setInt(R.id.tvText, "setHeight", (int) mContext.getResources().getDimension(R.dimen.tv_height));
        }
        // Next, set a fill-intent, which will be used to fill in the pending intent template
        // that is set on the collection view.
        Intent fillInIntent = new Intent();
        // An empty fill-in intent adds nothing, so a tap sends the collection's template intent
        // unchanged.
        rv.setOnClickFillInIntent(R.id.tvText, fillInIntent);
        // Return the remote views object
        return rv;
    }
    
    @Override
    public RemoteViews getLoadingView() {
        // Returning null uses the default loading view.
        return null;
    }
    
    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public void onDataSetChanged() {
    }
    
   }
