/*
 * Offers six text sizes for one widget's note; tapping one stores its size in sp under the
 * widget's TEXT_SIZE key, commits, and returns RESULT_OK to ConfigActivity, which re-reads the
 * key. Each button is drawn with the note's current color so the choices match the note.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class TextSizeChanger extends Activity implements OnClickListener {

	Button btnTiny, btnSmall, btnNormal, btnLarge, btnXLarge, btnHuge;
	int widgetId;
	SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_size_changer);
		
        // extract the widget id from the intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Every key below ends with this id, so it must be the widget being configured.
        widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        sp = getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
        
        btnTiny = (Button) findViewById(R.id.btnSizeTiny);
        btnSmall = (Button) findViewById(R.id.btnSizeSmall);
        btnNormal = (Button) findViewById(R.id.btnSizeNormal);
        btnLarge = (Button) findViewById(R.id.btnSizeLarge);
        btnXLarge = (Button) findViewById(R.id.btnSizeXLarge);
        btnHuge = (Button) findViewById(R.id.btnSizeHuge);
        
        // One listener for all six; onClick tells them apart by view id.
        btnTiny.setOnClickListener(this);
        btnSmall.setOnClickListener(this);
        btnNormal.setOnClickListener(this);
        btnLarge.setOnClickListener(this);
        btnXLarge.setOnClickListener(this);
        btnHuge.setOnClickListener(this);
        
        // Use the note's color as background for each button
        btnTiny.setBackgroundResource(sp.getInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_01));
        // Each button reads the plain drawable stored by ColorChanger under WIDGET_COLOR, falling
        // back to the first note color.
        btnSmall.setBackgroundResource(sp.getInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_01));
        btnNormal.setBackgroundResource(sp.getInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_01));
        btnLarge.setBackgroundResource(sp.getInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_01));
        btnXLarge.setBackgroundResource(sp.getInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_01));
        btnHuge.setBackgroundResource(sp.getInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_01));
	}

	@Override
	public void onClick(View v) {
		final Editor editor = sp.edit();
		
		// Sizes in sp: 12, 14, 18, 24, 30 and 48, where 18 is also the default elsewhere when
		// nothing is stored. A click from another view writes nothing but still returns.
		switch(v.getId()){
		case R.id.btnSizeTiny:
			editor.putInt(ConfigActivity.TEXT_SIZE + widgetId, 12);
			break;
		case R.id.btnSizeSmall:
			editor.putInt(ConfigActivity.TEXT_SIZE + widgetId, 14);
			break;
		case R.id.btnSizeNormal:
			editor.putInt(ConfigActivity.TEXT_SIZE + widgetId, 18);
			break;
		case R.id.btnSizeLarge:
			editor.putInt(ConfigActivity.TEXT_SIZE + widgetId, 24);
			break;
		case R.id.btnSizeXLarge:
			editor.putInt(ConfigActivity.TEXT_SIZE + widgetId, 30);
			break;
		case R.id.btnSizeHuge:
			editor.putInt(ConfigActivity.TEXT_SIZE + widgetId, 48);
			break;
		}
		// Synchronous commit, so ConfigActivity's onActivityResult sees the new size.
		editor.commit();

		Intent returnIntent = new Intent();
		// 2 equals the request code ConfigActivity uses here; the caller keys off the request
		// code, not this extra.
		returnIntent.putExtra("result",2);
		setResult(RESULT_OK,returnIntent);
		finish();
	}

}
