/*
 * Shows six color buttons and, when one is tapped, stores that color for a single widget and
 * closes. The widget id comes from the launching intent, and each tap writes two drawable ids
 * under keys made of a shared prefix plus that id. It then commits them and returns RESULT_OK so
 * the caller can re-read the stored background.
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

public class ColorChanger extends Activity implements OnClickListener{

    Button btnColor01, btnColor02, btnColor03, btnColor04, btnColor05, btnColor06;
    /**
     * Id of the widget being edited, or INVALID_APPWIDGET_ID when the intent lacks it; it is the
     * suffix of every preference key written here.
     */
    int widgetId;
    SharedPreferences sp;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_changer);
		
        // extract the widget id from the intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        // Same preference file that ConfigActivity reads back in onActivityResult.
        sp = getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
        
        btnColor01 = (Button) findViewById(R.id.btnColor01);
        btnColor02 = (Button) findViewById(R.id.btnColor02);
        btnColor03 = (Button) findViewById(R.id.btnColor03);
        btnColor04 = (Button) findViewById(R.id.btnColor04);
        btnColor05 = (Button) findViewById(R.id.btnColor05);
        btnColor06 = (Button) findViewById(R.id.btnColor06);
        
        // Set each color as a background
        btnColor01.setBackgroundResource(R.drawable.note_postit_01);
        // Each button shows the plain note drawable that tapping it will store.
        btnColor02.setBackgroundResource(R.drawable.note_postit_02);
        btnColor03.setBackgroundResource(R.drawable.note_postit_03);
        btnColor04.setBackgroundResource(R.drawable.note_postit_04);

        btnColor05.setBackgroundResource(R.drawable.note_postit_05);
        btnColor06.setBackgroundResource(R.drawable.note_postit_06);

        // Add onClickListeners
        btnColor01.setOnClickListener(this);
        // One listener serves all six buttons; onClick tells them apart by view id.
        btnColor02.setOnClickListener(this);
        btnColor03.setOnClickListener(this);
        btnColor04.setOnClickListener(this);
        btnColor05.setOnClickListener(this);
        btnColor06.setOnClickListener(this);
        
	}

	@Override
	public void onClick(View v) {
		 final Editor editor = sp.edit();
		 
		 // Each case stores a matched pair: the plain drawable under WIDGET_COLOR and its _stack
		 // variant under ET_COLOR. For widget 7, the third button writes widget_color7 and
		 // et_color7. A click from any other view writes nothing, yet the result is still
		 // returned.
		 switch(v.getId()){
		 case R.id.btnColor01:
			 editor.putInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_01);
			 editor.putInt(ConfigActivity.ET_COLOR + widgetId, R.drawable.note_postit_01_stack);
			 break;
		 case R.id.btnColor02:
			 editor.putInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_02);
			 editor.putInt(ConfigActivity.ET_COLOR + widgetId, R.drawable.note_postit_02_stack);
			 break;
		 case R.id.btnColor03:
			 editor.putInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_03);
			 editor.putInt(ConfigActivity.ET_COLOR + widgetId, R.drawable.note_postit_03_stack);
			 break;
		 case R.id.btnColor04:
			 editor.putInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_04);
			 editor.putInt(ConfigActivity.ET_COLOR + widgetId, R.drawable.note_postit_04_stack);
			 break;
		 case R.id.btnColor05:
			 editor.putInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_05);
			 editor.putInt(ConfigActivity.ET_COLOR + widgetId, R.drawable.note_postit_05_stack);
			 break;
		 case R.id.btnColor06:
			 editor.putInt(ConfigActivity.WIDGET_COLOR + widgetId, R.drawable.note_postit_06);
			 editor.putInt(ConfigActivity.ET_COLOR + widgetId, R.drawable.note_postit_06_stack);
		 }
		 
		 // commit writes synchronously, so the new values are in place by the time the caller's
		 // onActivityResult reads them.
		 editor.commit();
		 
		 Intent returnIntent = new Intent();
		 // The extra 1 equals the request code ConfigActivity uses for this screen, though
		 // ConfigActivity checks the request code rather than this extra.
		 returnIntent.putExtra("result",1);
		 setResult(RESULT_OK,returnIntent);     
		 finish();
	
	}

	
}
