/*
 * Realm-stored local change: serialized JSON bytes, integer change and document types, and the
 * affected document's id.
 */
package com.obbelix.widget.stickynotes.data.models

import io.realm.RealmObject
import org.bson.types.ObjectId

open class LocalChange(
    _json: ByteArray? = null,
    _changeType: Int = 0,
    _docType: Int = 0,
    _docId: String = ""
) : RealmObject() {
    /**
     * Generated anew for each instance.
     */
    var _id : ObjectId = ObjectId()
    var json: ByteArray? = _json
    var changeType: Int = _changeType
    var docType: Int = _docType
    var docId: String = _docId
}
