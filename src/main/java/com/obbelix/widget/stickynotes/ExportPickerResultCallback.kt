/*
 * Handles the export picker's result. When a document was picked it opens that document for
 * writing and starts a realm export into it.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import com.obbelix.widget.stickynotes.data.RealmManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class ExportPickerResultCallback(val account: ActivityAccount) : ActivityResultCallback<ActivityResult> {

    /**
     * ActivityAccount's export launcher result: the realm is exported into the picked document.
     */
    override fun onActivityResult(result: ActivityResult) {
        val uri = result.data?.data
        // A cancelled picker or a missing URI ends here, and nothing is exported.
        if (result.resultCode != Activity.RESULT_OK || uri == null) return
        // If the resolver returns no stream, the export is skipped without a message.
        val outputStream = account.contentResolver.openOutputStream(uri) ?: return
        RealmManager.get().exportRealm(ExportDatabaseResultCallback(account, outputStream))
    }
}
