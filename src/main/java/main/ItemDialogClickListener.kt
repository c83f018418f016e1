/*
 * Routes the accept click by the item's state. A trashed item (dateDeleted set) goes to
 * NoteActionListener as a single item. Any other item is first re-read from the local Realm by
 * _id, and the matching result set is passed on.
 */
package main

import android.view.View
import app.listeners.NoteActionListener
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.data.WeeItem

/**
 * Accept of the dialog that an item shows in the trash and reminders lists instead of the editor:
 * a trashed item is restored (NoteActionListener 1), an item with a reminder loses its reminder
 * (NoteActionListener 0).
 */
class ItemDialogClickListener(private val main: ActivityMain, private val item: WeeItem) : View.OnClickListener {

    override fun onClick(v: View) {
        if (item.dateDeleted != null) {
            NoteActionListener(1, item, main).onClick(v)
            return
        }
        val items = main.getRealmManager().getLocalRealm()!!.where(WeeItem::class.java).equalTo("_id", item._id).findAll()
        NoteActionListener(0, items, main).onClick(v)
    }
}
