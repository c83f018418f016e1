/*
 * Carries one legacy note or folder row under its stored column names and, for the sync code, the
 * same values under other names. Each alias is a plain getter over a constructor value, so reading
 * one converts and copies nothing.
 */
package app.sync

import org.bson.types.ObjectId

/**
 * One row of the table "prefs" of the old SQLite database "myDB", as MenuActionHandler reads it.
 * The colour indexes are already shifted down by one; the other values are as stored.
 */
class NoteRecord(
    val id: ObjectId,
    val date: Long,
    val isDummy: Int,
    val date_modified: Long,
    val textFont: Int,
    val alpha: Int,
    val parent_folder: Long,
    val url: String?,
    val text: String?,
    val fontSize: Int,
    val fontColor: Int,
    val textAlign: Int,
    val themeColor: Int,
    val themeID: Int,
    val rotAngle: Int,
    val imagePath: ByteArray?,
    val penThikness: Int,
    val penColor: Int,
    val lastUsedTool: Int,
    val dateDeleted: Long,
    val dateReminder: Long
) {
    // The names NoteSyncRepository reads. is_dummy 1 marks a folder, the "ljnvdlijn" column holds
    // the password, and a folder id is the creation time of the parent folder (-1 root, -2 trash).
    val millisCreated: Long get() = date
    val type: Int get() = isDummy
    val millisModified: Long get() = date_modified
    val font: Int get() = textFont
    val password: String? get() = url
    val textSize: Int get() = fontSize
    val textColorIndex: Int get() = fontColor
    val background: Int get() = themeColor
    val holder: Int get() = themeID
    val angle: Int get() = rotAngle
    /**
     * drawData returns the very array held in imagePath, so writing into its bytes changes the
     * record too.
     */
    val drawData: ByteArray? get() = imagePath
    val penSize: Int get() = penThikness
    val penColorIndex: Int get() = penColor
    val millisDeleted: Long get() = dateDeleted
    val millisReminder: Long get() = dateReminder
    /**
     * The -1 and -2 markers pass through unchanged, so callers receive them as parent ids.
     */
    val parentMillisCreated: Long get() = parent_folder
}
