/*
 * Stores one pending change for a document and must run inside a Realm write transaction. For op 1
 * it first looks for a pending change with the same docId. If one exists, it parses the stored
 * JSON as a folder or note, merges the patch into it and writes back the re-serialized bytes. For
 * any other op, or when there is no pending change, it writes a new LocalChange row built from the
 * patch.
 */
package app.sync

import app.widget.helpers.parseFolderJson
import app.widget.helpers.parseNoteJson
import com.obbelix.widget.stickynotes.data.models.LocalChange
import com.obbelix.widget.stickynotes.data.models.MongoFolder
import com.obbelix.widget.stickynotes.data.models.MongoNote
import io.realm.Realm

class LocalChangeWriter(
    private val repo: NoteSyncRepository,
    private val patch: ByteArray,
    private val op: Int,
    private val docType: Int,
    private val docId: String
) : Realm.Transaction {
    override fun execute(db: Realm?) {
        val realm = db!!
        if (op == 1) {
            // Merge the patch into a pending change for the same document, if there is one
            val query = realm.where(LocalChange::class.java)
            query.equalTo("docId", docId)
            val change: LocalChange? = query.findFirst()
            if (change != null) {
                var mergedJson: ByteArray? = null
                // The stored change's own docType picks the parser, not this writer's docType. If
                // the stored JSON is null, mergedJson stays null and null is written back.
                if (change.docType == 1) {
                    val json = change.json
                    val folder: MongoFolder? = if (json != null) parseFolderJson(json) else null
                    folder?.mergeWith(patch)
                    mergedJson = folder?.toJsonByteArray()
                } else {
                    val json = change.json
                    val note: MongoNote? = if (json != null) parseNoteJson(json) else null
                    note?.mergeWith(patch)
                    mergedJson = note?.toJsonByteArray()
                }
                // execute() already runs inside the write transaction, where a nested one throws.
                change.json = mergedJson
                return
            }
        }
        realm.insertOrUpdate(LocalChange(patch, op, docType, docId))
    }
}
