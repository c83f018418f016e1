/*
 * Read-only record of one item, fixed at construction, with the folder flag, dates, colours and
 * font settings held as raw Int or Long numbers.
 */
package com.obbelix.widget.stickynotes.data

import org.bson.types.ObjectId

/**
 * Only password, text and imageData may be null, and no field has a default.
 */
class LegacyItem (
    val _id: ObjectId,
    val dateCreated: Long,
    val isFolder: Int,
    val dateModified: Long,
    val textFont: Int,
    val noteAlpha: Int,
    val folderId: Long,
    val orderMillis: Long,
    val password: String?,
    val text: String?,
    val textSize: Int,
    val textColor: Int,
    val textAlign: Int,
    val themeBG: Int,
    val themeHolder: Int,
    val angle: Int,
    val imageData: ByteArray?,
    val penThickness: Int,
    val penColor: Int,
    val lastTool: Int,
    val dateDeleted: Long,
    val dateReminder: Long,
    val widgetId: Int
)
