/*
 * Holds one picker entry: a resource id, a theme id and a tint color, white by default.
 */
package com.obbelix.widget.stickynotes.adapters

import android.graphics.Color

class DecorItem(
    var resId:Int = 0,
    val _themeId: Int = 0,
    val _tintColor: Int = Color.WHITE)
{
    var tintColor:Int = _tintColor
    var themeId:Int = 0

    init {
        themeId = _themeId
    }
}
