/*
 * Handles the import picker's result. For an OK result with a URI, it passes the document to
 * ActivityAccount's copyFileToCacheAndTryToOpenDatabase under the name import-realm, and
 * ImportDatabaseCallback gets the outcome; anything else does nothing.
 */
package com.obbelix.widget.stickynotes

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class ImportPickerResultCallback(val account: ActivityAccount) : ActivityResultCallback<ActivityResult> {

    /**
     * ActivityAccount's import launcher result: a picked document is copied and opened as a database.
     */
    override fun onActivityResult(result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null)
            account.copyFileToCacheAndTryToOpenDatabase(uri, "import-realm", ImportDatabaseCallback(account, uri))
    }
}
