/*
 * Wraps a no-argument function so each didDraw call runs it.
 */
package com.obbelix.widget.stickynotes.views

public class DrawCallback(private val callback: () -> Unit) {

    public fun didDraw() {
        callback()
    }
}
