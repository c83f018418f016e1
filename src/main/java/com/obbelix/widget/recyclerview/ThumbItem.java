/*
 * Holds one picker thumbnail's drawable and its code parts, and tests a code stored in a note
 * against them.
 */
package com.obbelix.widget.recyclerview;

/**
 * A thumbnail of ConfigActivity2's background or holder picker: its drawable and its code parts.
 * The code stored in a note is group*10+index.
 */
public class ThumbItem {

	public final int drawable;
	public final int group;
	public final int index;

	public ThumbItem(int drawable, int group, int index) {
		this.drawable = drawable;
		this.group = group;
		this.index = index;
	}

	public boolean matches(int code) {
		// Group 3 and index 2 match code 32.
		return group * 10 + index == code;
	}
}
