/*
 * Runs the legacy SQLite import on ActivityAccount when Restore is long-pressed, toasts what it
 * found and hands any rows to RealmManager.
 */
package com.obbelix.widget.stickynotes

import android.widget.Toast
import com.obbelix.widget.stickynotes.data.RealmManager
import com.obbelix.widget.stickynotes.utils.tryImportSQLite
import android.view.View

class AccountLegacyImportLongClickListener(val account: ActivityAccount) : View.OnLongClickListener {

    /**
     * ActivityAccount's long press on Restore: the legacy SQLite import; true consumes the long press.
     */
    override fun onLongClick(view: View): Boolean {
        val items = account.tryImportSQLite()
        // A null result means no legacy database and an empty one means it had no rows; 5 items
        // toast as importing 5.
        val text = when {
            items == null -> account.getString(R.string.toast_legacy_db_not_avail)
            items.isEmpty() -> account.getString(R.string.toast_legacy_db_was_empty)
            else -> account.getString(R.string.toast_importing_n_legacy_items, items.size)
        }
        Toast.makeText(account, text, Toast.LENGTH_SHORT).show()
        // The import starts only for a non-empty list, and only after the toast is shown.
        if (!items.isNullOrEmpty()) RealmManager.get().importLegacyItems(items, account)
        return true
    }
}
