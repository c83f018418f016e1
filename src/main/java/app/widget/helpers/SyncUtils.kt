/*
 * Converts server note and folder records into local WeeItem objects and applies server changes to
 * a Realm database. applyServerChange parses the change's JSON with Gson according to docType,
 * where 0 means note and anything else means folder. Change type 1 finds the existing item by _id
 * and passes it to applyNoteFields or applyFolderFields. Any other type builds a new item with
 * noteToItem or folderToItem and adds it under its container, or inserts it at top level.
 * openRealm supplies the Realm that these calls expect, and the palette, gravity and theme tables
 * are fixed lookup data.
 */
package app.widget.helpers

import android.graphics.Color
import android.view.Gravity

import appcontext.AppContextHolder.appContext

import com.google.gson.Gson

import com.obbelix.widget.stickynotes.data.models.BaseModule
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.models.ServerChange
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.DEF_PEN_SIZE
import com.obbelix.widget.stickynotes.utils.DEF_TEXT_SIZE

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.exceptions.RealmFileException

import java.util.Base64
import java.util.Date

import org.bson.types.ObjectId

object SyncUtils {
    val PALETTE = arrayListOf(
        Color.argb(255, 0, 0, 0),
        Color.argb(255, 0, 55, 168),
        Color.argb(255, 45, 125, 50),
        Color.argb(255, 255, 0, 50),
        Color.argb(255, 255, 205, 0),
        Color.argb(255, 255, 255, 255),
    )

    /**
     * TOP|LEFT and TOP|START are different bit values, so both keys are needed for an
     * exact-gravity lookup to find 0.
     */
    val GRAVITY_OPTIONS = mapOf(
        Gravity.TOP or Gravity.LEFT to 0,
        Gravity.TOP or Gravity.CENTER_HORIZONTAL to 1,
        Gravity.TOP or Gravity.RIGHT to 2,
        Gravity.TOP or Gravity.START to 0,
    )

    /**
     * Keys 0 to 5 map theme indices to hex colour strings, and a lookup outside that range returns
     * null.
     */
    val NOTE_COLOR_THEMES = mapOf(
        0 to "#FFD200",
        1 to "#90e8fd",
        2 to "#d9b2fd",
        3 to "#e1e1e1",
        4 to "#a1fea0",
        5 to "#ffbbd0",
    )

    val FOLDER_COLOR_THEMES = mapOf(
        0 to "#ffcc00",
        1 to "#1093f5",
        2 to "#88c440",
        3 to "#b994ff",
        4 to "#ff84af",
        5 to "#b5b5b5",
    )

    fun folderToItem(folder: MongoFolder, parent: WeeItem?): WeeItem {
        val item = WeeItem().apply {
            // ObjectId(String) throws for text that is not a valid hex id, so a malformed _id
            // stops the conversion.
            this._id = ObjectId(folder._id);
            // Timestamps of zero or below count as missing, so the created and modified dates fall
            // back to the current time. For example, 0 becomes now, while a positive value such as
            // 5000 is kept.
            this.dateCreated = Date(folder.millisCreated?.toLong()?.let { if (it > 0L) it else null } ?: Date().time)
            val millisDeleted = folder.millisDeleted?.toLong()
            // dateDeleted is set only for a positive value, so an absent or non-positive value
            // leaves WeeItem's own default.
            if (millisDeleted != null && millisDeleted > 0L) this.dateDeleted = Date(millisDeleted)
            this.dateModified = Date(folder.millisModified?.toLong()?.let { if (it > 0L) it else null } ?: Date().time)
            // Unlike the dates, millisOrder keeps zero or negative values and falls back to now
            // only when the value is absent.
            this.millisOrder = folder.millisOrder?.toLong() ?: Date().time
            this.password = folder.password
            this.container = parent
            // The item counts as under a locked parent when its direct parent has a password or is
            // itself under one, so a lock propagates down one level per built item.
            this.hasLockedParent = parent?.password != null || (parent?.hasLockedParent ?: false)
            this.text = folder.name ?: ""
            this.bgColor = folder.color ?: "#FFD200"
            this.userId = folder.accountId
            this.isFolder = true
            this.termination = false
        }

        return item
    }

    fun noteToItem(note: MongoNote, parent: WeeItem?): WeeItem {
        val item = WeeItem().apply {
            this._id = ObjectId(note._id);
            this.dateCreated = Date(note.millisCreated?.toLong()?.let { if (it > 0L) it else null } ?: Date().time)
            val millisDeleted = note.millisDeleted?.toLong()
            if (millisDeleted != null && millisDeleted > 0L) this.dateDeleted = Date(millisDeleted)
            this.dateModified = Date(note.millisModified?.toLong()?.let { if (it > 0L) it else null } ?: Date().time)
            this.millisOrder = note.millisOrder?.toLong() ?: Date().time
            this.password = note.password
            this.container = parent
            this.hasLockedParent = parent?.password != null || (parent?.hasLockedParent ?: false)
            this.text = note.text ?: ""
            val drawing64 = note.drawing64
            // The drawing and background image arrive as Base64 text and are stored decoded. An
            // empty string is treated like null, and only a present background image sets
            // hasUserBG.
            if (drawing64 != null && drawing64.isNotEmpty()) this.drawData = Base64.getDecoder().decode(drawing64)
            val bgImage64 = note.bgImage64
            if (bgImage64 != null && bgImage64.isNotEmpty()) {
                this.bgImageData = Base64.getDecoder().decode(bgImage64)
                this.hasUserBG = true
            }
            // Absent style fields fall back to fixed defaults: colours to yellow or black, alpha
            // to 100, and sizes to the shared text and pen constants.
            this.bgColor = note.color ?: "#FFD200"
            this.bgTheme = note.bgTheme ?: 0
            this.holder = note.holder ?: 0
            this.angle = note.angle ?: 0
            this.textSize = note.textSize ?: DEF_TEXT_SIZE
            this.textColor = note.textColor ?: "#000000"
            this.textAlign = note.textAlign ?: 0
            this.penSize = note.penSize ?: DEF_PEN_SIZE
            this.penColor = note.penColor ?: "#000000"
            this.lastUsedTool = note.lastUsedTool ?: 0
            this.font = note.font ?: 0
            this.fontStyle = note.fontStyle ?: 0
            this.alpha = note.alpha ?: 100
            val millisReminder = note.millisReminder?.toLong()
            if (millisReminder != null && millisReminder > 0L) this.dateReminder = Date(millisReminder)
            this.userId = note.accountId
            this.isFolder = false
            this.termination = false
        }

        return item
    }

    fun openRealm(): Realm? {
        // When Realm cannot access the file, this returns null instead of throwing, so callers
        // must handle a missing database. Other exceptions still propagate.
        val config = RealmConfiguration.Builder().name("mongo-realm").modules(BaseModule()).build()
        return try {
            Realm.getInstance(config)
        } catch (ex: RealmFileException) {
            null
        }
    }

    // Change type 1 updates an existing item; any other type inserts a new one
    fun applyServerChange(change: ServerChange, realm: Realm?): String? {
        // Returns docId when an update found its item or when any insert ran. An update whose _id
        // is not in the database, or a null realm, yields null.
        return if (change.changeType == 1) {
            if (change.docType == 0) {
                val note = Gson().fromJson(change.json, MongoNote::class.java)
                realm?.where(WeeItem::class.java)?.equalTo("_id", ObjectId(note._id))?.findFirst()?.let {
                    applyNoteFields(it, note, realm, appContext)
                    change.docId
                }
            } else {
                val folder = Gson().fromJson(change.json, MongoFolder::class.java)
                realm?.where(WeeItem::class.java)?.equalTo("_id", ObjectId(folder._id))?.findFirst()?.let {
                    applyFolderFields(it, folder, realm)
                    change.docId
                }
            }
        } else {
            if (change.docType == 0) {
                val note = Gson().fromJson(change.json, MongoNote::class.java)
                // A container that is null or empty means top level. A container id not found in
                // Realm also gives a null parent, so the item is inserted at top level without an
                // inherited lock.
                val parent = if (note.container?.isEmpty() == false) realm?.where(WeeItem::class.java)?.equalTo("_id", ObjectId(note.container))?.findFirst() else null
                noteToItem(note, parent).also {
                    // Adding to the parent's contents stores the item through that relation
                    // instead of insertOrUpdate. Either write needs an open Realm write
                    // transaction, and this method does not begin one.
                    if (parent != null) parent.contents.add(it) else realm?.insertOrUpdate(it)
                }
            } else {
                val folder = Gson().fromJson(change.json, MongoFolder::class.java)
                val parent = if (folder.container?.isEmpty() == false) realm?.where(WeeItem::class.java)?.equalTo("_id", ObjectId(folder.container))?.findFirst() else null
                folderToItem(folder, parent).also {
                    if (parent != null) parent.contents.add(it) else realm?.insertOrUpdate(it)
                }
            }
            change.docId
        }
    }

}
