/*
 * Wraps a context so that views built with it resolve their attributes through R.style.AppTheme.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * The context the turned grids (MyGridView, MyGridViewPick) are built with: the caller's context
 * under the app's theme.
 */
public class ThemedContextWrapper extends ContextThemeWrapper {

	public ThemedContextWrapper(Context base) {
		super(base, R.style.AppTheme);
	}
}
