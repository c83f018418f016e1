/*
 * Realm-stored note or folder item that can nest: container points to the parent item and contents
 * lists the children, so one model forms the whole folder tree.
 */
package com.obbelix.widget.stickynotes.data

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import org.bson.types.ObjectId

/**
 * Open, with a default for every parameter, so Realm can subclass it and build instances through
 * the no-argument constructor; each new instance takes the current time for its dates and order,
 * and hex strings for its colours.
 */
open class WeeItem(
        var dateCreated: Date = Date(),
        var dateDeleted: Date? = null,
        var dateModified: Date = Date(),
        var millisOrder: Long = Date().time,
        var text: String = "",
        var container: WeeItem? = null,
        var password: String? = null,
        var hasLockedParent: Boolean = false,
        var contents: RealmList<WeeItem> = RealmList(),
        var drawData: ByteArray? = null,
        var bgImageData: ByteArray? = null,
        var hasUserBG: Boolean = false,
        var bgColor: String = "#FFD200",
        var bgTheme: Int = 0,
        var holder: Int = 0,
        var angle: Int = 0,
        var textSize: Int = 16,
        var textColor: String = "#000000",
        var textAlign: Int = 0,
        var penSize: Int = 8,
        var penColor : String = "#000000",
        var lastUsedTool: Int = 0,
        var font: Int = 0,
        var fontStyle: Int = 0,
        var alpha: Int = 100,
        var dateReminder: Date? = null,
        var userId: String? = null,
        var isFolder: Boolean = false,
        var termination: Boolean = false,
): RealmObject() {
    /**
     * A fresh ObjectId is made per instance, so each new item already has a distinct key before it
     * is saved.
     */
    @PrimaryKey
    var _id: ObjectId = ObjectId()
}
