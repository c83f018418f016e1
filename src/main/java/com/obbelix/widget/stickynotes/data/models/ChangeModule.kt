package com.obbelix.widget.stickynotes.data.models

import io.realm.annotations.RealmModule

/**
 * The local changes journal realm ("mongo-changes").
 */
@RealmModule(classes = [LocalChange::class])
class ChangeModule
