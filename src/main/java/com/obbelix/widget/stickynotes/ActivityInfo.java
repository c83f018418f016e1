/*
 * Info screen with two groups of clickable views. Action views close the screen or start outside
 * intents (web pages, a mail draft, the store page for this package). Section headers show or hide
 * their text block and flip their arrow icon. Both groups share one listener each and dispatch on
 * the clicked view's id, so the layout ids used in onCreate must match the switch cases.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityInfo extends Activity {

	LinearLayout llRate;
	ImageView ivClose;
	ImageView ivFb;
	ImageView ivTw;
	ImageView ivEmail;

	LinearLayout llWidget;
	LinearLayout llMain;
	LinearLayout llEdit;
	LinearLayout llSelection;
	LinearLayout llSettings;

	TextView tvWidget;
	TextView tvMain;
	TextView tvEdit;
	TextView tvSelection;
	TextView tvSettings;

	/**
	 * Shared by the five section headers; onSectionClick tells them apart by view id.
	 */
	private View.OnClickListener sectionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onSectionClick(v);
		}
	};

	/**
	 * Shared by rate, close and the three contact buttons; onActionClick dispatches on view id.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onActionClick(v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the window extend beyond the screen decorations, so the layout can draw under the
		// system bars.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.activity_info);
		llRate = (LinearLayout) findViewById(R.id.llRate);
		ivClose = (ImageView) findViewById(R.id.close);
		ivFb = (ImageView) findViewById(R.id.fb);
		ivTw = (ImageView) findViewById(R.id.tw);
		ivEmail = (ImageView) findViewById(R.id.email);
		llRate.setOnClickListener(actionClickListener);
		ivEmail.setOnClickListener(actionClickListener);
		ivFb.setOnClickListener(actionClickListener);
		ivTw.setOnClickListener(actionClickListener);
		ivClose.setOnClickListener(actionClickListener);

		llWidget = (LinearLayout) findViewById(R.id.llWidget);
		llMain = (LinearLayout) findViewById(R.id.llMain);
		llEdit = (LinearLayout) findViewById(R.id.llEdit);
		llSelection = (LinearLayout) findViewById(R.id.llSelection);
		llSettings = (LinearLayout) findViewById(R.id.llSettings);
		tvWidget = (TextView) findViewById(R.id.tvWidget);
		tvMain = (TextView) findViewById(R.id.tvMain);
		tvEdit = (TextView) findViewById(R.id.tvEdit);
		tvSelection = (TextView) findViewById(R.id.tvSelection);
		tvSettings = (TextView) findViewById(R.id.tvSettings);
		llWidget.setOnClickListener(sectionClickListener);
		llMain.setOnClickListener(sectionClickListener);
		llEdit.setOnClickListener(sectionClickListener);
		llSelection.setOnClickListener(sectionClickListener);
		llSettings.setOnClickListener(sectionClickListener);
	}

	/**
	 * Unknown ids fall through to the empty default and do nothing; every intent goes through
	 * startIntent, so a missing handler app shows a toast instead of crashing.
	 */
	private void onActionClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.close:
				finish();
				return;
			case R.id.fb:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.facebook.com/examplepage"));
				startIntent(intent);
				return;
			case R.id.tw:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://twitter.com/examplepage"));
				startIntent(intent);
				return;
			case R.id.email:
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:feedback@mail.example"));
				// Prefills the mail subject; ACTION_SENDTO with a mailto URI limits the chooser to
				// mail apps.
				intent.putExtra(Intent.EXTRA_SUBJECT, "Sticky Notes - Android");
				startIntent(intent);
				return;
			case R.id.llRate:
				intent = new Intent(Intent.ACTION_VIEW);
				// Builds the store link from this app's own package name, so it follows the
				// installed package without edits.
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startIntent(intent);
				return;
			default:
		}
	}

	/**
	 * Each header toggles only its own text block: a visible text becomes GONE (collapse) and a
	 * hidden one becomes VISIBLE (expand).
	 */
	private void onSectionClick(View v) {
		boolean collapse = true;
		LinearLayout parent = (LinearLayout) v;
		// Assumes the first child of every section layout is the arrow ImageView; another first
		// child throws ClassCastException here.
		ImageView iv = (ImageView) parent.getChildAt(0);
		switch (v.getId()) {
			case R.id.llWidget:
				// Collapse is read from the current state before toggling: VISIBLE gives
				// collapse=true and hides the text.
				collapse = tvWidget.getVisibility() == View.VISIBLE;
				tvWidget.setVisibility(collapse ? View.GONE : View.VISIBLE);
				break;
			case R.id.llMain:
				collapse = tvMain.getVisibility() == View.VISIBLE;
				tvMain.setVisibility(collapse ? View.GONE : View.VISIBLE);
				break;
			case R.id.llEdit:
				collapse = tvEdit.getVisibility() == View.VISIBLE;
				tvEdit.setVisibility(collapse ? View.GONE : View.VISIBLE);
				break;
			case R.id.llSelection:
				collapse = tvSelection.getVisibility() == View.VISIBLE;
				tvSelection.setVisibility(collapse ? View.GONE : View.VISIBLE);
				break;
			case R.id.llSettings:
				collapse = tvSettings.getVisibility() == View.VISIBLE;
				tvSettings.setVisibility(collapse ? View.GONE : View.VISIBLE);
				break;
			default:
				// An unrecognised id changes no text, and the arrow is set to its expanded (down)
				// form.
				collapse = false;
				break;
		}
		// Right arrow marks a collapsed section, down arrow an expanded one, so the icon always
		// matches the text just toggled.
		iv.setImageResource(collapse ? R.drawable.ic_arrow_right_s : R.drawable.ic_arrow_down_s);
	}

	/**
	 * Catches ActivityNotFoundException, thrown when no installed app handles the intent, and
	 * shows a short error toast instead.
	 */
	private void startIntent(Intent i) {
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.err_no_app_found, Toast.LENGTH_SHORT).show();
		}
	}
}
