/*
 * Configuration screen for one note widget: it loads the note's text, size, color and holder from
 * shared preferences, lets the user edit them, and on OK saves everything and redraws the widget.
 * Color and text size are picked in ColorChanger and TextSizeChanger, which write the same keys;
 * onActivityResult then re-reads those keys to refresh the editor. Every key is a name constant
 * followed by the widget id, so each widget keeps its own settings in one shared file.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.text.Bidi;

public class ConfigActivity extends Activity {

	/**
	 * Key prefixes; a stored key is prefix plus widget id, so text_size with widget 12 gives
	 * text_size12.
	 */
	public static final String WIDGET_PREF = "widget_pref";
	public static final String WIDGET_TEXT = "widget_text";
	public static final String WIDGET_COLOR = "widget_color";
	public static final String ET_COLOR = "et_color";
	public static final String TEXT_COLOR = "text_color";
	public static final String EMPTY_TEXT_COLOR = "empty_text_color";
	public static final String TEXT_SIZE = "text_size";
	public static final String WIDGET_LINES = "widget_lines";
	public static final String SELECTED_HOLDER_RB = "selected_holder_rb";
	public static final String SELECTED_HOLDER = "selected_holder";
	public static final String WIDGET_MARGIN_TOP = "widget_margin_top";
	
	Intent resultValue;
	EditText et;
	HorizontalScrollView hsvHolders;
	RadioGroup rgHolders;
	RadioButton rb;
	int widgetId;
	SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();

		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Stays the result until OK replaces it, so backing out reports a canceled configuration
		// for this widget id.
		setResult(RESULT_CANCELED, resultValue); // sets appropriate value for appWidgetId and RESULT_CANCELED

		setContentView(R.layout.config);

		// Initialize Preferences
		sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);

		// Initialize EditText
		et = (EditText) findViewById(R.id.etText);
		et.setText(sp.getString(WIDGET_TEXT + widgetId, null));
		// Default 18 matches the Normal choice in TextSizeChanger.
		et.setTextSize(sp.getInt(TEXT_SIZE + widgetId, 18));
		et.setTextColor(sp.getInt(TEXT_COLOR + widgetId, Color.BLACK)); // Default color black
		// The _stack drawable written by ColorChanger; with no stored choice the first color is
		// used.
		et.setBackgroundResource(sp.getInt(ET_COLOR + widgetId, R.drawable.note_postit_01_stack));

		// *** RTL related begin

		// Check if text is RTL on create to set the gravity correctly
		Bidi bidi = new Bidi(et.getText().toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		// Base level 0 means left-to-right; text with no strong direction characters, including
		// empty text, also gets 0 and aligns left.
		if (bidi.getBaseLevel() == 0)
			et.setGravity(android.view.Gravity.LEFT); // LTR
		else
			et.setGravity(android.view.Gravity.RIGHT);// RTL
		
		// Create a TextWatcher to handle text input dynamically
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Check for RTL
				Bidi bidi = new Bidi(et.getText().toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
				if (bidi.getBaseLevel() == 0)
					et.setGravity(android.view.Gravity.LEFT); // LTR
				else
					et.setGravity(android.view.Gravity.RIGHT);// RTL
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		};
		
		// The watcher is attached only when the note starts empty, so an existing note keeps the
		// alignment chosen above while it is edited.
		if (et.getText() == null || et.getText().toString().isEmpty())
			// Listen to text input
			et.addTextChangedListener(watcher);
		else
			// Doesn't listen to text input
			et.removeTextChangedListener(watcher);

		// *** RTL related end
		
		
		// Initialize Holders radio group
		rgHolders = (RadioGroup) findViewById(R.id.rgHolders);
		// Set last-selected rb
		rb = (RadioButton) findViewById(
				sp.getInt(SELECTED_HOLDER_RB + widgetId, R.id.rbNoHolder));
		// The stored value is a radio button view id; rbNoHolder is the fallback when nothing was
		// saved.
		rgHolders.check(sp.getInt(SELECTED_HOLDER_RB + widgetId, R.id.rbNoHolder));

		// Initialize Holders HSV
		hsvHolders = (HorizontalScrollView) findViewById(R.id.hsvHolders);
		// Scroll to last-selected rb
		hsvHolders.post(new Runnable() {
		    @Override
		    public void run() {
		    	// Posted so it runs after layout; before layout getLeft returns 0 and the scroll
		    	// would not move.
		    	hsvHolders.smoothScrollTo(rb.getLeft(), 0);
		    }
		});
	}

	public void onClickOk(View v) {
		// add to SharedPreferences
		Editor editor = sp.edit();
		editor.putString(WIDGET_TEXT + widgetId, et.getText().toString());
		// Line count at save time; the list item uses it to keep notes under three lines at a
		// minimum height.
		editor.putInt(WIDGET_LINES + widgetId, et.getLineCount());
		
		editor.putInt(SELECTED_HOLDER_RB + widgetId, rgHolders.getCheckedRadioButtonId());
		
		// No holder stores a transparent color value and top margin 0; either magnet stores its
		// drawable and margin 30. With no button checked, neither key is written.
		switch(rgHolders.getCheckedRadioButtonId()) {
		case R.id.rbNoHolder:
			editor.putInt(SELECTED_HOLDER + widgetId, Color.parseColor("#00000000"));
			editor.putInt(WIDGET_MARGIN_TOP + widgetId, 0);
			break;
		case R.id.rbMagnet01:
			editor.putInt(SELECTED_HOLDER + widgetId, R.drawable.holder_attension);
			editor.putInt(WIDGET_MARGIN_TOP + widgetId, 30);
			break;
		case R.id.rbMagnet02:
			editor.putInt(SELECTED_HOLDER + widgetId, R.drawable.holder_pin);
			editor.putInt(WIDGET_MARGIN_TOP + widgetId, 30);
			break;
		}
		
		// Committed before the rebuild because the widget's list item reads these keys when it is
		// redrawn.
		editor.commit();
		
		// Get AppWidgetManager
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		// Update widget from initial layout
		appWidgetManager.updateAppWidget(widgetId, MyWidgetProviderExisting.buildRemoteViews(getApplicationContext(), widgetId));

		// Update ListView (redraw)
		appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.lvLayout);

		// Create result value
		setResult(RESULT_OK, resultValue);
		// By now RESULT_OK with the widget id has replaced the earlier canceled result.
		finish();
	}

	// When clicked begin activity to show ThemeChanger
	public void onClickTheme(View v){
		Intent themeChangerInt = new Intent(this, ThemeChanger.class);
		startActivity(themeChangerInt);
		
	}
	
	// When clicked begin activity to show ColorChanger for result
	public void onClickBgColor(View v){
		Intent colorChangerInt = new Intent(this, ColorChanger.class);
		colorChangerInt.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId); // put widget Id in intent
		// Request code 1 makes onActivityResult reload the note background.
		startActivityForResult(colorChangerInt, 1);
	}
	
	public void onClickTextSize(View v){
		Intent textSizeChangerInt = new Intent(this, TextSizeChanger.class);
		textSizeChangerInt.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId); // put widget Id in intent
		// Request code 2 makes onActivityResult reload the text size.
		startActivityForResult(textSizeChangerInt, 2);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked; the stored value is re-read either way, so backing out
		// of a picker just reapplies the current setting.
		if (requestCode == 1) {
			et.setBackgroundResource(sp.getInt(ET_COLOR + widgetId, R.drawable.note_postit_01_stack));
		} else if(requestCode == 2) {
			// Explicit sp unit, the same unit the list item uses for the widget text.
			et.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt(TEXT_SIZE + widgetId, 18));
		}
	}
	
}
