/*
 * Realm-stored user record keyed by a fresh ObjectId, with subscriptionValid starting true.
 */
package com.obbelix.widget.stickynotes.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.bson.types.ObjectId

open class WeeUser(
        var userId: String? = null,
        var subscriptionValid: Boolean = true,
): RealmObject() {
    @PrimaryKey
    var _id: ObjectId = ObjectId()
}
