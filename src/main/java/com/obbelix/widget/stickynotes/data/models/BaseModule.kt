package com.obbelix.widget.stickynotes.data.models

import com.obbelix.widget.stickynotes.data.WeeItem
import io.realm.annotations.RealmModule

/**
 * The items realm ("mongo-realm"): notes/folders and the user's data.
 */
@RealmModule(classes = [WeeItem::class, WeeUser::class])
class BaseModule
