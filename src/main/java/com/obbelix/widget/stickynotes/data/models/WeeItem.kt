/*
 * Defines a Realm-stored record for one note or, when isFolder is true, a folder, holding its
 * dates, contents, background, text style and pen settings. Each constructor parameter only seeds
 * the property of the same name, so an item built with no arguments takes the listed defaults,
 * such as a #FFD200 background, text size 16 and alpha 100. The primary key is a new ObjectId
 * created per instance, apart from the parameters.
 */
package com.obbelix.widget.stickynotes.data.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import org.bson.types.ObjectId

/**
 * Realm model for a note or a folder of notes.
 */
open class WeeItem(
    _dateCreated: Date = Date(),
    _dateDeleted: Date? = null,
    _dateModified: Date = Date(),
    _millisOrder: Long = Date().time,
    _text: String = "",
    _container: WeeItem? = null,
    _password: String? = null,
    _hasLockedParent: Boolean = false,
    _contents: RealmList<String> = RealmList(),
    _drawData: ByteArray? = null,
    _bgImageData: ByteArray? = null,
    _hasUserBG: Boolean = false,
    _bgColor: String = "#FFD200",
    _bgTheme: Int = 0,
    _holder: Int = 0,
    _angle: Int = 0,
    _textSize: Int = 16,
    _textColor: String = "#000000",
    _textAlign: Int = 0,
    _penSize: Int = 8,
    _penColor: String = "#000000",
    _lastUsedTool: Int = 0,
    _font: Int = 0,
    _fontStyle: Int = 0,
    _alpha: Int = 100,
    _dateReminder: Date? = null,
    _userId: String? = null,
    _isFolder: Boolean = false,
    _termination: Boolean = false
) : RealmObject() {
    // Id
    @PrimaryKey
    var _id: ObjectId = ObjectId()

    // Note dates
    var dateCreated: Date = _dateCreated
    var dateDeleted: Date? = _dateDeleted
    var dateModified: Date = _dateModified
    /**
     * The defaults here and on the two dates above each call Date() separately, so they can differ
     * by a few milliseconds.
     */
    var millisOrder: Long = _millisOrder

    // Item contents
    var password: String? = _password
    var hasLockedParent: Boolean = _hasLockedParent
    /**
     * Links to another WeeItem of the same type; null by default, meaning no container.
     */
    var container: WeeItem? = _container
    var text: String = _text
    /**
     * Kotlin evaluates the default RealmList() on each call, so items built without contents never
     * share one list.
     */
    var contents: RealmList<String> = _contents
    var drawData: ByteArray? = _drawData
    var bgImageData: ByteArray? = _bgImageData
    var hasUserBG: Boolean = _hasUserBG

    // bg
    var bgColor: String = _bgColor
    var bgTheme: Int = _bgTheme
    var holder: Int = _holder
    var angle: Int = _angle

    // text
    var textSize: Int = _textSize
    var textColor: String = _textColor
    var textAlign: Int = _textAlign

    // editor
    var penSize: Int = _penSize
    var penColor: String = _penColor
    var lastUsedTool: Int = _lastUsedTool

    var font: Int = _font
    var fontStyle: Int = _fontStyle
    var alpha: Int = _alpha
    var dateReminder: Date? = _dateReminder

    // user
    var userId: String? = _userId

    // attr
    var isFolder: Boolean = _isFolder
    var termination: Boolean = _termination
}
