/*
 * Shared helpers for the sync and account code: credential encoding, form checks, JSON parsing,
 * status messages, and copying server folders and notes onto local Realm items. The two apply
 * functions overwrite every mapped field and fill in defaults for missing values. Both end in
 * moveToContainer, which relinks the item under its new parent and recomputes its locked flag.
 */
package app.widget.helpers

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.DEF_PEN_SIZE
import com.obbelix.widget.stickynotes.utils.DEF_TEXT_SIZE
import com.obbelix.widget.stickynotes.utils.cancelPendingNotificationIfNeeded
import com.obbelix.widget.stickynotes.utils.verifyCredentials
import io.realm.Realm
import java.util.Date
import org.bson.types.ObjectId

/**
 * The password or answer as it is sent to the server: Base64 of its UTF-8 bytes.
 */
fun String.encodeString(): String = Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

/**
 * The account form check: null when valid, otherwise the first failing check's message (see
 * verifyCredentials). name and id are not checked.
 */
fun Context.validateCredentials(
    email: String?,
    password: String?,
    confirm: String? = null,
    name: String? = null,
    id: String? = null
): String? = verifyCredentials(email, password, confirm)

/**
 * String(json) decodes with the default charset, which is UTF-8 on Android, before Gson maps the
 * text onto the model class.
 */
fun parseFolderJson(json: ByteArray): MongoFolder = Gson().fromJson(String(json), MongoFolder::class.java)

fun parseNoteJson(json: ByteArray): MongoNote = Gson().fromJson(String(json), MongoNote::class.java)

/**
 * Message for a failed sync call's status code: null without a code, the connection message for 0
 * (server not reached).
 */
fun Int?.getErrorMessage(): String? = when (this) {
    null -> null
    0 -> "Failed to connect to the server"
    else -> "Could not sync. Error code $this"
}

/**
 * Copies a server folder onto its local item (same mapping as SyncUtils.folderToItem), moving the
 * item when its container changed. Runs inside the caller's transaction.
 */
fun applyFolderFields(item: WeeItem, folder: MongoFolder, realm: Realm?) {
    val millisDeleted = folder.millisDeleted
    item.dateDeleted = if (millisDeleted != null && millisDeleted > 0L) Date(millisDeleted) else null
    // A missing or non-positive modification time becomes now: null or 0 gives the current date,
    // while 1700 gives Date(1700).
    item.dateModified = Date(folder.millisModified?.let { if (it > 0L) it else null } ?: Date().time)
    // A missing order keeps the item's current order instead of resetting it.
    folder.millisOrder?.let { item.millisOrder = it }
    item.password = folder.password
    item.text = folder.name ?: ""
    item.bgColor = folder.color ?: "#FFD200"
    item.userId = folder.accountId
    moveToContainer(item, folder.container, realm)
}

/**
 * Copies a server note onto its local item (same mapping as SyncUtils.noteToItem), moving the item
 * when its container changed. A changed reminder cancels the pending one. Runs inside the caller's
 * transaction.
 */
fun applyNoteFields(item: WeeItem, note: MongoNote, realm: Realm?, context: Context) {
    val millisDeleted = note.millisDeleted
    item.dateDeleted = if (millisDeleted != null && millisDeleted > 0L) Date(millisDeleted) else null
    item.dateModified = Date(note.millisModified?.let { if (it > 0L) it else null } ?: Date().time)
    note.millisOrder?.let { item.millisOrder = it }
    item.password = note.password
    item.text = note.text ?: ""
    val drawing64 = note.drawing64
    // The text is standard Base64; null or empty clears the drawing, and malformed text makes
    // decode throw IllegalArgumentException.
    item.drawData = if (drawing64 != null && drawing64.isNotEmpty()) java.util.Base64.getDecoder().decode(drawing64) else null
    val bgImage64 = note.bgImage64
    // The image and hasUserBG are always set together, so they cannot disagree.
    if (bgImage64 != null && bgImage64.isNotEmpty()) {
        item.bgImageData = java.util.Base64.getDecoder().decode(bgImage64)
        item.hasUserBG = true
    } else {
        item.bgImageData = null
        item.hasUserBG = false
    }
    item.bgColor = note.color ?: "#FFD200"
    item.bgTheme = note.bgTheme ?: 0
    item.holder = note.holder ?: 0
    item.angle = note.angle ?: 0
    item.textSize = note.textSize ?: DEF_TEXT_SIZE
    item.textColor = note.textColor ?: "#000000"
    item.textAlign = note.textAlign ?: 0
    item.penSize = note.penSize ?: DEF_PEN_SIZE
    item.penColor = note.penColor ?: "#000000"
    item.lastUsedTool = note.lastUsedTool ?: 0
    item.font = note.font ?: 0
    item.fontStyle = note.fontStyle ?: 0
    item.alpha = note.alpha ?: 100
    val millisReminder = note.millisReminder
    val reminder = if (millisReminder != null && millisReminder > 0L) Date(millisReminder) else null
    // The comparison runs before the assignment, so the old reminder is still on the item when it
    // is cancelled. Dates are equal when their milliseconds match, so an unchanged time keeps its
    // notification.
    if (reminder != item.dateReminder) item.cancelPendingNotificationIfNeeded(context)
    item.dateReminder = reminder
    item.userId = note.accountId
    moveToContainer(item, note.container, realm)
}

private fun moveToContainer(item: WeeItem, containerId: String?, realm: Realm?) {
    // Ids are compared as hex text, with null treated as empty. An item already under that
    // container, or a top-level item with no target, is therefore left alone.
    if ((item.container?._id?.toHexString() ?: "") == (containerId ?: "")) return
    // An unknown id or a null realm leaves the item without a parent; ObjectId throws on text that
    // is not a valid id.
    val parent = if (containerId.isNullOrEmpty()) null
        else realm?.where(WeeItem::class.java)?.equalTo("_id", ObjectId(containerId))?.findFirst()
    // Leaving the old parent first keeps the item from being listed under two containers.
    item.container?.contents?.remove(item)
    item.container = parent
    parent?.contents?.add(item)
    // The item counts as locked when its new parent has a password or is itself locked below
    // another folder; a top-level item gets false.
    item.hasLockedParent = parent?.password != null || (parent?.hasLockedParent ?: false)
}
