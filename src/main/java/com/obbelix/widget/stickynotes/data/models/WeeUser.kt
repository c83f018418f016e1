package com.obbelix.widget.stickynotes.data.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.bson.types.ObjectId

/**
 * Realm model for the custom data of a user.
 */
open class WeeUser(
    var userId: String? = null,
    var subscriptionValid: Boolean = true
) : RealmObject() {
    /**
     * A new ObjectId is generated per instance, and Realm rejects duplicate primary keys.
     */
    @PrimaryKey
    var _id: ObjectId = ObjectId()
}
