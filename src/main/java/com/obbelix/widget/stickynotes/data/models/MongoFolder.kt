/*
 * Mirrors a folder as a flat record of strings and epoch-millisecond longs for storing or
 * exchanging as JSON. It is built from a WeeItem or from parsed JSON, updated in place by
 * mergeWith, and written out with Gson, so the field names become the JSON keys.
 */
package com.obbelix.widget.stickynotes.data.models

import com.obbelix.widget.stickynotes.data.WeeItem
import app.widget.helpers.parseFolderJson
import com.google.gson.Gson
import org.bson.types.ObjectId

data class MongoFolder(
    var _id: String,
    var color: String? = null,
    var container: String? = null,
    var millisCreated: Long? = null,
    var millisModified: Long? = null,
    var millisOrder: Long? = null,
    var millisDeleted: Long? = null,
    var password: String? = null,
    var name: String?= null,
    var accountId: String? = null,
) {

    fun getContainerObjectId(): ObjectId? {
        // A null or empty container returns null without any parsing attempt.
        return container.takeIf{ it.isNullOrEmpty().not()} ?.let {
            try {
                ObjectId(container)
            } catch (e: Exception) {
                null
            }

        }
    }

    /**
     * The hex form of the item's id fills _id, and every other field is then copied from the item.
     */
    constructor(item: WeeItem): this(item._id.toHexString()){
        color = item.bgColor
        container = item.container?.let { item.container?._id.toString() }
        millisCreated = item.dateCreated.time
        millisModified = item.dateModified.time
        millisOrder = item.millisOrder
        millisDeleted = item.dateDeleted?.time
        name = item.text
        password = item.password
        accountId = item.userId
    }

    // Copies only the non-null fields of the parsed folder; _id, millisCreated and accountId stay untouched.
    fun mergeWith(json: ByteArray) {
        val new = parseFolderJson(json)
        new.color?.let{ color = it }
        new.container?.let { container = it }
        new.millisModified?.let { millisModified = it }
        new.millisOrder?.let { millisOrder = it }
        new.millisDeleted?.let { millisDeleted = it}
        new.password?.let { password = it }
        new.name?.let { name = it }
    }

    fun toJsonByteArray(): ByteArray {
        // Gson leaves out null fields by default, so a folder with no deletion time has no
        // millisDeleted key.
        return Gson().toJson(this).encodeToByteArray()
    }

}
