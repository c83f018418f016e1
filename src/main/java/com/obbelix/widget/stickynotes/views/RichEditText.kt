/*
 * An AppCompatEditText built from a Context alone, whose input connection is whatever the parent
 * class creates for the given EditorInfo.
 */
package com.obbelix.widget.stickynotes.views

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.appcompat.widget.AppCompatEditText

public class RichEditText(context: Context) : AppCompatEditText(context) {

    public override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        return super.onCreateInputConnection(outAttrs)
    }
}
