/*
 * MongoNote is a flat, serializable copy of a note. The secondary constructor builds it from a
 * WeeItem by turning the ObjectId into a hex string, dates into epoch millis and byte arrays into
 * Base64. mergeWith then overlays fields parsed from incoming JSON onto the same mutable instance,
 * and toJsonByteArray writes the current state back out as JSON bytes.
 */
package com.obbelix.widget.stickynotes.data.models

import com.obbelix.widget.stickynotes.data.WeeItem
import android.util.Base64
import app.widget.helpers.parseNoteJson
import com.google.gson.Gson
import org.bson.types.ObjectId

/**
 * Only _id is required; every other field is nullable and defaults to null, so a record can carry
 * just the fields that are known.
 */
data class MongoNote(
    var _id: String,
    var alpha: Int? = null,
    var angle: Int? = null,
    var bgImage64: String? = null,
    var bgTheme: Int? = null,
    var color: String? = null,
    var container: String? = null,
    var drawing64: String? = null,
    var font: Int? = null,
    var fontStyle: Int? = null,
    var holder: Int? = null,
    var lastUsedTool: Int? = null,
    var millisCreated: Long? = null,
    var millisModified: Long? = null,
    var millisOrder: Long? = null,
    var millisDeleted: Long? = null,
    var millisReminder: Long? = null,
    var password: String? = null,
    var penColor: String? = null,
    var penSize: Int? = null,
    var text: String? = null,
    var textAlign: Int? = null,
    var textColor: String? = null,
    var textSize: Int? = null,
    var accountId: String? = null,
) {
    // Convenience constructor from WeeItem
    constructor(item: WeeItem) : this(
        _id = item._id.toHexString(),
        alpha = item.alpha,
        angle = item.angle,
        bgImage64 = item.bgImageData?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
        bgTheme = item.bgTheme,
        color = item.bgColor,
        container = if (item.container != null) item.container?._id.toString() else null,
        drawing64 = item.drawData?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
        font = item.font,
        fontStyle = item.fontStyle,
        holder = item.holder,
        lastUsedTool = item.lastUsedTool,
        millisCreated = item.dateCreated.time,
        millisModified = item.dateModified.time,
        millisOrder = item.millisOrder,
        millisDeleted = item.dateDeleted?.time,
        millisReminder = item.dateReminder?.time,
        password = item.password,
        penColor = item.penColor,
        penSize = item.penSize,
        text = item.text,
        textAlign = item.textAlign,
        textColor = item.textColor,
        textSize = item.textSize,
        accountId = item.userId,
    )

    /**
     * Gives the container as an ObjectId, or null when it is null, empty or not parseable. For
     * example, "abc" makes the ObjectId constructor throw, and the catch turns that into null.
     */
    fun getContainerObjectId(): ObjectId? {
        // Copies the var into a local so the null check can smart-cast it to a non-null String.
        val containerId = container
        if (containerId == null || containerId.isEmpty()) return null
        return try { ObjectId(containerId) } catch (e: Exception) { null }
    }

    /**
     * Overwrites a field only when the parsed JSON holds a non-null value for it, so absent keys
     * keep their current values. _id, millisCreated and accountId are never touched by a merge.
     */
    fun mergeWith(json: ByteArray) {
        val note = parseNoteJson(json)
        // Numeric values from the parsed note are converted with toInt or toLong to match this
        // class's field types.
        note.alpha?.let { this.alpha = it.toInt() }
        note.angle?.let { this.angle = it.toInt() }
        note.bgImage64?.let { this.bgImage64 = it }
        note.bgTheme?.let { this.bgTheme = it.toInt() }
        note.color?.let { this.color = it }
        note.drawing64?.let { this.drawing64 = it }
        note.container?.let { this.container = it }
        note.font?.let { this.font = it.toInt() }
        note.fontStyle?.let { this.fontStyle = it.toInt() }
        note.holder?.let { this.holder = it.toInt() }
        note.lastUsedTool?.let { this.lastUsedTool = it.toInt() }
        // The modified time comes from the incoming JSON rather than from the current clock.
        note.millisModified?.let { this.millisModified = it.toLong() }
        note.millisOrder?.let { this.millisOrder = it.toLong() }
        note.millisDeleted?.let { this.millisDeleted = it.toLong() }
        note.millisReminder?.let { this.millisReminder = it.toLong() }
        note.password?.let { this.password = it }
        note.penColor?.let { this.penColor = it }
        note.penSize?.let { this.penSize = it.toInt() }
        note.text?.let { this.text = it }
        note.textAlign?.let { this.textAlign = it.toInt() }
        note.textColor?.let { this.textColor = it }
        note.textSize?.let { this.textSize = it.toInt() }
    }

    fun toJsonByteArray(): ByteArray {
        // Gson leaves null fields out by default, so unset fields are absent from the output
        // instead of written as null.
        val json = Gson().toJson(this)
        // Kotlin's toByteArray encodes the string as UTF-8 by default.
        return json.toByteArray()
    }
}
