/*
 * Holds one purchase record's transaction id, type and platform, defaulting to "android".
 */
package com.obbelix.widget.stickynotes.data.models

data class MongoPurchase(
    val transId: String,
    val plf: String = "android",
    val type: String
)
