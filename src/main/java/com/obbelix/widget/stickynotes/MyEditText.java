/*
 * EditText that can be switched between editable and inert: setActive updates focusability, focus,
 * cursor and clickability together, and onTouchEvent consumes nothing while the view is inactive.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {

	private boolean active;

	public MyEditText(Context context) {
		super(context);
		initialize();
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		active = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (active) {
			return super.onTouchEvent(event);
		}
		// Returning false while inactive lets the touch pass to views underneath instead of
		// placing a cursor or selecting text.
		return false;
	}

	public void setActive(boolean active) {
		this.active = active;
		setFocusableInTouchMode(active);
		setFocusable(active);
		// Focus is requested only after focusability is restored above, otherwise the request
		// would fail.
		if (active) {
			requestFocus();
		} else {
			clearFocus();
		}
		setCursorVisible(active);
		setClickable(active);
	}
}
