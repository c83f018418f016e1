/*
 * Screen with two buttons, each opening an app-store details page through an ACTION_VIEW intent
 * and then closing itself.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class ThemeChanger extends Activity implements OnClickListener {

	Button btnRate, btnGetFull;
	int widgetId;
	SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_changer);
		
		btnRate = (Button) findViewById(R.id.btnRate);
		btnGetFull = (Button) findViewById(R.id.btnGetFull);

		btnRate.setOnClickListener(this);
		btnGetFull.setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The market scheme is handled by an installed store app; the two buttons differ only in
		// which package's page is shown.
		switch(v.getId()){
		case R.id.btnRate:
			intent.setData(Uri.parse("market://details?id=com.obbelix.widget.stickynotes"));
			break;
		case R.id.btnGetFull:
			intent.setData(Uri.parse("market://details?id=com.obbelix.widget.stickynotesfull"));
			break;
		}
		startActivity(intent);
		// Closes right after launching, so returning from the store goes back to the screen that
		// opened this one.
		finish();
	}

}
