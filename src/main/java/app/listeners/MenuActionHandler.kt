/*
 * Turns one callback value into a menu, theme, account or sharing action on the main activity,
 * choosing the branch by the actionId fixed when the handler is built. The share branch reads the
 * current fragment's selection and hands text or bitmaps to the activity's share dialog, while the
 * sign-in branches change ad visibility, the title and the Realm session. The largest branch
 * purges old deleted items inside one Realm transaction and rebinds the list. On the first launch
 * it also imports settings and notes from the older preferences and SQLite database. It then
 * registers three async result listeners and refreshes every stored widget, reaching all shared
 * state through mainActivity, its Realm manager and its SharedPreferences.
 */
package app.listeners

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView

import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem

import io.realm.Realm
import io.realm.Sort

import java.util.Calendar

import org.bson.types.ObjectId

import adapters.holders.NoteAdapter
import app.sync.NoteDbHelper
import app.sync.NoteRecord
import app.widget.helpers.SyncUtils
import utils.StoreManager
import com.obbelix.widget.stickynotes.utils.getSharedPrefsV6
import com.obbelix.widget.stickynotes.utils.getSharedPrefsWidgetDataNew
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommon

/**
 * One callback object per actionId. The type of value depends on actionId: 0 takes an Int share
 * option, 1 an HSV FloatArray, 2 a nullable Int, 3 a Realm, and any other id a Pair. Passing
 * any other type throws ClassCastException.
 */
class MenuActionHandler(private val mainActivity: ActivityMain, private val actionId: Int) : (Any?) -> Unit {
    /**
     * Dispatches on actionId only. The cast in each branch is the only type check, so a mismatched
     * value fails here before any side effect.
     */
    override fun invoke(value: Any?) {
        when (actionId) {
            0 -> handleShareOption(value as Int)
            1 -> {
                val hsv = value as FloatArray
                // HSVToColor builds an ARGB int from the hue, saturation and value floats with
                // full alpha, so the applied theme color is always opaque.
                val color = Color.HSVToColor(hsv)
                mainActivity.applyTheme(color)
            }
            2 -> {
                // A null id, and any id other than 0, 1 or 2, falls through every test below and
                // changes nothing.
                val itemId = value as Int?
                if (itemId == null || itemId != 2) {
                    if (itemId == null || itemId != 1) {
                        if (itemId != null && itemId == 0) {
                            if (mainActivity.getRealmManager().hasSession()) {
                                mainActivity.setAdVisible(false)
                            } else {
                                mainActivity.setAdVisible(true)

                                // Clear filter selection
                                mainActivity.getSharedPrefsV6().edit {
                                    remove("selected_styles")
                                }

                                mainActivity.getRealmManager().logOut()
                            }
                        }
                    } else if (mainActivity.getRealmManager().hasSession()) {
                        mainActivity.setAdVisible(false)
                    } else {
                        mainActivity.setAdVisible(false)
                        mainActivity.getRealmManager().logOut()
                    }
                } else {
                    mainActivity.setAdVisible(false)
                }
            }
            3 -> {
                val realm = value as Realm
                // Read before the flag is reset below. The saved value later decides between
                // opening list 0 and rebinding the current list with migration and widget intent
                // handling.
                val isSignedOut = mainActivity.getRealmManager().signedOut
                // Cleared before the lists are requeried and rebound below.
                mainActivity.scrollPositions.clear()

                val mgr = mainActivity.getRealmManager()
                mgr.signedOut = false
                val localRealm = mgr.getLocalRealm()

                // With no local Realm the purge and sync are skipped, but the listeners and the
                // widget refresh further down still run.
                if (localRealm != null) {
                    // Both deletions run inside this one write transaction, which Realm requires
                    // for deleteAllFromRealm. The changed flag decides at the end whether to
                    // commit or cancel.
                    localRealm.beginTransaction()
                    var changed = false

                    // First purge: every item of the user with termination set, whatever its
                    // dates. A null query builder skips this step without error.
                    mgr.buildUserItemsQuery()
                        ?.equalTo("termination", true)
                        ?.findAll()
                        ?.let {
                            if (!it.isEmpty()) {
                                it.deleteAllFromRealm()
                                changed = true
                            }
                        }

                    // The cutoff is now minus one calendar month. Run on 31 March, it lands on the
                    // last day of February, because Calendar clamps the day of the month.
                    val deletionCal = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }

                    // Second purge: items not marked for termination whose dateDeleted is set and
                    // older than the cutoff. An item deleted two weeks ago is kept.
                    mgr.buildUserItemsQuery()
                        ?.equalTo("termination", false)
                        ?.isNotNull("dateDeleted")
                        ?.lessThan("dateDeleted", deletionCal.time)
                        ?.findAll()
                        ?.let {
                            if (!it.isEmpty()) {
                                it.deleteAllFromRealm()
                                changed = true
                            }
                        }

                    // Cancelling when nothing was deleted ends the transaction without writing.
                    // Either way the transaction is closed before sync(false) runs.
                    if (changed) {
                        localRealm.commitTransaction()
                    } else {
                        localRealm.cancelTransaction()
                    }

                    mgr.sync(false)
                }

                // After a sign-out the activity opens list 0, and the fragment rebind and
                // first-launch migration are skipped. The queries and widget refresh after this
                // block still run.
                if (isSignedOut) {
                    mainActivity.openList(0, null)

                } else {
                    val currentFragment =
                        mainActivity.supportFragmentManager.fragments.lastOrNull()
                    // Rebinds only when the last fragment in the manager's list is a
                    // NotesFragment, sorted by the saved key_sort_option, which is 0 when unset.
                    if (currentFragment is NotesFragment) {
                        currentFragment.bindNotes(
                            mainActivity.getRealmManager().queryItemsSorted(
                                mainActivity.prefs()
                                    .getInt("key_sort_option", 0)
                            )
                        )
                    }

                    val preferences = mainActivity.prefs()
                    // Defaults to true, so an install that never stored this key runs both
                    // migrations.
                    val isFirstLaunch = preferences.getBoolean("is_first_launch_v6", true)

                    if (isFirstLaunch) {
                        val edit = preferences.edit()

                        // Staged in the same editor as the migrated settings and applied before
                        // the database import starts, so the flag is already false when the import
                        // runs.
                        edit.putBoolean("is_first_launch_v6", false)

                        // MIGRATION : FROM OLD APP SETTINGS

                        val mPreferences: SharedPreferences =
                            mainActivity.getSharedPreferences("activity_pref", Context.MODE_PRIVATE)
                        // getAll returns a snapshot map. When it is empty, the whole settings step
                        // is skipped.
                        val oldPreferences = mPreferences.all

                        if (!oldPreferences.isEmpty()) {
                            // Position into the comma list below, which splits into 16 entries.
                            // The default is 14, and any position outside 0 to 15 makes getOrNull
                            // return null, so the theme is left unchanged.
                            val colorPos = mPreferences.getInt("bg_color", 14)
                            val mNoteColors = "#F6402C,#EB1460,#9C1AB1,#3D4DB7,#1093F5,#00BBD5,#009687,#46AF4A,#88C440,#CCDD1E,#FFC100,#000000,#FF9800,#FF5505,#cccccc,#5E7C8B".split(",")
                            val mThemeColor = mNoteColors.getOrNull(colorPos)

                            if (mThemeColor != null) {
                                edit.putString("key_app_bg_color", mThemeColor)
                                mainActivity.applyTheme(mThemeColor.parseToColorInt("#777777"))
                            }

                            var mGridColumns = mPreferences.getInt("column_count", 0)
                            // Old column counts map to new grid sizes: 1 becomes 2, 2 becomes 0,
                            // and everything else, including the default 0, becomes 1. For
                            // example, column_count 3 stores key_grid_size 1.
                            mGridColumns = when (mGridColumns) {
                                1 -> 2
                                2 -> 0
                                else -> 1
                            }
                            edit.putInt("key_grid_size", mGridColumns)

                            // Applies the new size at once to the shown fragment, if there is one.
                            // The stored value covers later launches.
                            mainActivity.getCurrentFragment()?.updateGridSize(mGridColumns, 0, false)

                            // Sort and tool values are copied unchanged, and are 0 when absent.
                            edit.putInt("key_sort_option", mPreferences.getInt("sort_type", 0))

                            edit.putInt("last_used_tool", mPreferences.getInt("def_tool", 0))

                            val noteColorPos = mPreferences.getInt("def_bg", 0)
                            // Only positions 0 to 5 are copied into key_last_note_color. Position
                            // 6 or higher leaves the key unset.
                            if (noteColorPos < 6)
                                edit.putString("key_last_note_color", SyncUtils.NOTE_COLOR_THEMES[noteColorPos])
                        }

                        // apply writes to disk asynchronously, but later reads of the same
                        // preferences see the new values in memory at once.
                        edit.apply()

                        // MIGRATION : FROM OLD DATABASE
                        var oldNotes: ArrayList<NoteRecord>? = ArrayList()

                        // The labeled run lets every failure path leave with return@migration and
                        // still reach the import code after the block.
                        run migration@{
                            val dbMy: SQLiteDatabase? = try {
                                // Opens the old file through NoteDbHelper at version 5. Any
                                // exception while opening counts as no old database.
                                NoteDbHelper(mainActivity, "myDB", null, 5).readableDatabase
                            } catch (e: Exception) {
                                null
                            }
                            if (dbMy == null) {
                                oldNotes = null
                                return@migration
                            }

                            var cursor: Cursor? = null
                            try {
                                cursor = try {
                                    // Reads every row and column of the prefs table. A failing
                                    // query closes the database and gives up.
                                    dbMy.query("prefs", null, null, null, null, null, null)
                                } catch (e: Exception) {
                                    e.message
                                    dbMy.close()
                                    oldNotes = null
                                    return@migration
                                }

                                // A database older than version 4 is closed and not imported.
                                // Unlike after a full read, its file is not deleted.
                                if (dbMy.version < 4) {
                                    cursor.close()
                                    dbMy.close()
                                    oldNotes = null
                                    return@migration
                                }

                                // An empty table skips the loop but still closes and deletes the
                                // database below.
                                if (cursor.moveToFirst()) {
                                    cursor.count

                                    do {

                                        // Each column is read on its own, so a missing column
                                        // (getColumnIndexOrThrow throws) only replaces that field
                                        // with its default instead of dropping the row.
                                        val creation_date = try {
                                            cursor.getLong(cursor.getColumnIndexOrThrow("creationdate"))
                                        } catch (e: Exception) {
                                            System.currentTimeMillis()
                                        }

                                        val is_dummy = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("is_dummy"))
                                        } catch (e: Exception) {
                                            0
                                        }

                                        val lastmodified = try {
                                            cursor.getLong(cursor.getColumnIndexOrThrow("lastmodified"))
                                        } catch (e: Exception) {
                                            // A missing lastmodified column falls back to the
                                            // row's creation date, which itself falls back to the
                                            // current time.
                                            creation_date
                                        }

                                        val textfont = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("textfont"))
                                        } catch (e: Exception) {
                                            0
                                        }

                                        val notealpha = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("notealpha"))
                                        } catch (e: Exception) {
                                            255
                                        }

                                        val folderId = try {
                                            cursor.getLong(cursor.getColumnIndexOrThrow("folderid"))
                                        } catch (e: Exception) {
                                            -1L
                                        }

                                        try {
                                            cursor.getLong(cursor.getColumnIndexOrThrow("orderby"))
                                        } catch (e: Exception) {
                                        }

                                        val noteURL = try {
                                            // A NULL cell and a missing column both give a null
                                            // URL. The same holds for notetext and imagedata
                                            // below.
                                            val columnIndex = cursor.getColumnIndexOrThrow("ljnvdlijn")
                                            if (cursor.isNull(columnIndex)) {
                                                null
                                            } else {
                                                cursor.getString(columnIndex)
                                            }
                                        } catch (error: Exception) {
                                            null
                                        }

                                        val notetext = try {
                                            val columnIndex = cursor.getColumnIndexOrThrow("notetext")
                                            if (cursor.isNull(columnIndex)) {
                                                null
                                            } else {
                                                cursor.getString(columnIndex)
                                            }

                                        } catch (error: Exception) {
                                            null
                                        }

                                        val textsize = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("textsize"))
                                        } catch (e: Exception) {
                                            18
                                        }

                                        val textcolor = try {
                                            // The stored value is lowered by one, so stored 3
                                            // gives 2. A missing column gives 0 directly. pencolor
                                            // below is read the same way.
                                            cursor.getInt(cursor.getColumnIndexOrThrow("textcolor")) - 1

                                        } catch (e: Exception) {
                                            0
                                        }

                                        val textalign = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("textalign"))
                                        } catch (e: Exception) {
                                            51
                                        }

                                        val bg = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("bg"))
                                        } catch (e: Exception) {
                                            0
                                        }

                                        val holder = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("holder"))
                                        } catch (e: Exception) {
                                            0
                                        }

                                        val noteAngle = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("noteangle"))
                                        } catch (e: Exception) {
                                            0
                                        }

                                        val imagePath: ByteArray? = try {
                                            val columnIndex = cursor.getColumnIndexOrThrow("imagedata")
                                            if (cursor.isNull(columnIndex)) {
                                                null
                                            } else {
                                                cursor.getBlob(columnIndex)
                                            }

                                        } catch (error: Exception) {
                                            null
                                        }

                                        val penThikness = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("penthikness"))
                                        } catch (e: Exception) {
                                            4
                                        }

                                        val penColor = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("pencolor")) - 1
                                        } catch (e: Exception) {
                                            0
                                        }

                                        val lastUsedTool = try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("lastusedtool"))
                                        } catch (e: Exception) {
                                            0
                                        }

                                        val dateDeleted = try {
                                            cursor.getLong(cursor.getColumnIndexOrThrow("datedeleted"))
                                        } catch (e: Exception) {
                                            0L
                                        }

                                        val dateReminder = try {
                                            cursor.getLong(cursor.getColumnIndexOrThrow("datereminder"))
                                        } catch (e: Exception) {
                                            0L
                                        }

                                        try {
                                            cursor.getInt(cursor.getColumnIndexOrThrow("widgetid"))
                                        } catch (e: Exception) {
                                        }

                                        // Every imported row gets a fresh ObjectId, unrelated to
                                        // any id in the old table.
                                        val record = NoteRecord(
                                            id = ObjectId(),
                                            date = creation_date,
                                            isDummy = is_dummy,
                                            date_modified = lastmodified,
                                            textFont = textfont,
                                            alpha = notealpha,
                                            parent_folder = folderId,
                                            url = noteURL,
                                            text = notetext,
                                            fontSize = textsize,
                                            fontColor = textcolor,
                                            textAlign = textalign,
                                            themeColor = bg,
                                            themeID = holder,
                                            rotAngle = noteAngle,
                                            imagePath = imagePath,
                                            penThikness = penThikness,
                                            penColor = penColor,
                                            lastUsedTool = lastUsedTool,
                                            dateDeleted = dateDeleted,
                                            dateReminder = dateReminder
                                        )

                                        // oldNotes is non-null here, because every assignment of
                                        // null returns from the block first.
                                        oldNotes?.add(record)

                                    } while (cursor.moveToNext())
                                }

                                // Only a read that gets past the last row closes both handles here
                                // and deletes the old file. An exception escaping the row loop
                                // skips the delete and lands in the empty catch below.
                                cursor.close()
                                dbMy.close()

                                mainActivity.deleteDatabase("myDB")
                                return@migration
                            } catch (eo: Exception) {
                            }

                            // Reading failed part way: keep what was read and release the database
                            cursor?.close()
                            dbMy.close()
                        }

                        val notes = oldNotes
                        // Null and empty both skip the import. Records collected before a mid-read
                        // failure are still imported.
                        if (notes != null && notes.isNotEmpty()) {
                            val manager = mainActivity.getRealmManager()
                            if (notes.isNotEmpty()) {
                                val targetRealm = manager.getLocalRealm()
                                if (targetRealm != null) {
                                    // Root notes first, then notes in folders or in the trash
                                    val rootNotes = ArrayList<NoteRecord>()
                                    for (record in notes) {
                                        // A root note needs parent_folder -1 and dateDeleted 0. A
                                        // row lacking both columns gets exactly these defaults, so
                                        // it counts as root.
                                        if (record.parent_folder == -1L && record.dateDeleted == 0L) {
                                            rootNotes.add(record)
                                        }
                                    }
                                    // toWeeItems converts the records before the transaction
                                    // opens, so only the copy and attach steps run inside it.
                                    val rootItems = manager.toWeeItems(rootNotes, mainActivity)

                                    val otherNotes = ArrayList<NoteRecord>()
                                    for (record in notes) {
                                        // A record joins this group when parent_folder is -2 or
                                        // dateDeleted is above 0. For example, folder 7 and not
                                        // deleted joins neither group, while folder -1 with
                                        // dateDeleted 5 joins this one.
                                        if (record.parent_folder != -2L && record.dateDeleted <= 0L) {
                                            continue
                                        }
                                        otherNotes.add(record)
                                    }
                                    val otherItems = manager.toWeeItems(otherNotes, mainActivity)

                                    targetRealm.beginTransaction()
                                    // copyToRealm returns managed copies. These copies, not the
                                    // unmanaged items, go to attachChildren, together with the
                                    // full record list.
                                    val savedRootItems = targetRealm.copyToRealm(rootItems)
                                    val savedOtherItems = targetRealm.copyToRealm(otherItems)
                                    manager.attachChildren(ArrayList(savedRootItems), notes, mainActivity)
                                    manager.attachChildren(ArrayList(savedOtherItems), notes, mainActivity)
                                    // Both groups, and whatever attachChildren added, are written
                                    // in this single commit.
                                    targetRealm.commitTransaction()
                                }
                            }
                        }
                    }
                }
                // Async query of deleted, non-terminated items, newest deletion first. Its results
                // start empty and fill in when loading finishes, which fires the listener
                // registered with id 0.
                val query = mainActivity.getRealmManager()
                    .buildUserItemsQuery()
                    ?.isNotNull("dateDeleted")
                    ?.equalTo("termination", false)
                    ?.sort("dateDeleted", Sort.DESCENDING)
                    ?.findAllAsync()
                mainActivity.rootItems = query

                query?.addChangeListener(ResultsListener(mainActivity, 0))

                // Selects notes that are not folders, not under a locked parent, have a null or
                // empty password, are not deleted and have a reminder. They are sorted by
                // dateReminder, latest first, and watched by listener id 1.
                val currentItemsQuery = mainActivity.getRealmManager()
                    .buildUserItemsQuery()
                    ?.equalTo("hasLockedParent", false)
                    ?.equalTo("isFolder", false)
                    ?.beginGroup()
                    ?.isNull("password")
                    ?.or()
                    ?.equalTo("password", "")
                    ?.endGroup()
                    ?.isNull("dateDeleted")
                    ?.isNotNull("dateReminder")
                    ?.sort("dateReminder", Sort.DESCENDING)
                    ?.findAllAsync()
                mainActivity.currentItems = currentItemsQuery

                currentItemsQuery?.addChangeListener(ResultsListener(mainActivity, 1))

                // Refresh every widget; drop the entries whose note can no longer be shown
                val repository = mainActivity.getRealmManager()
                val widgetPrefs = mainActivity.getSharedPrefsWidgetDataNew()
                val allWidgets = widgetPrefs.all
                val widgetEditor = widgetPrefs.edit()
                // Iterates over the snapshot from getAll while removals are only staged on the
                // editor, so the map does not change during the loop.
                for ((key, widgetValue) in allWidgets) {
                    // Keys that are not integers, and values that are not strings, are skipped and
                    // kept.
                    val widgetId = key.toIntOrNull()
                    if (widgetId != null) {
                        val itemId = (if (widgetValue is String) widgetValue else null) ?: continue
                        try {
                            // Any exception while finding or updating the item removes that
                            // widget's entry. For example, key "12" whose update throws is
                            // dropped, and widget 12 is not redrawn.
                            mainActivity.updateWidgetsCommon(widgetId, repository.findItem(itemId), -1)
                        } catch (e: Exception) {
                            widgetEditor.remove(key)
                        }
                    }
                }
                // All staged removals are written together after the loop.
                widgetEditor.apply()

                // A third async query, over all of the user's items, drives listener id 2.
                val widgetsQuery = mainActivity.getRealmManager().buildUserItemsQuery()
                    ?.findAllAsync()
                widgetsQuery?.addChangeListener(ResultsListener(mainActivity, 2))
                // After a sign-out the flag is cleared again. Otherwise the intent that started
                // the activity is handed to handleWidgetIntent.
                if (isSignedOut) {
                    mainActivity.getRealmManager().signedOut = false
                } else {
                    mainActivity.handleWidgetIntent(mainActivity.intent)
                }
            }
            else -> {
                // The Pair's element types are unchecked here; handleSigninResult casts first
                // itself.
                val req = value as Pair<*, *>
                handleSigninResult(req)
            }
        }
    }

    /**
     * Sets the title and ad visibility from the status code in first. 2 shows the user's email; 0
     * and every other code show the not-signed-in string. Only 0 and 2 touch ads.
     */
    private fun handleSigninResult(req: Pair<*, *>) {
        // first must be a Number, or this cast throws.
        val type = req.first as Number

        when (type.toInt()) {
            0 -> {
                mainActivity.setTitleText(mainActivity.getString(R.string.user_action_not_signed_in))
                // Creates and stores a StoreManager singleton when none exists yet, so
                // getPurchaseState has an instance to read.
                var holder = StoreManager.instance
                if (holder == null) {
                    holder = StoreManager()
                }
                StoreManager.instance = holder
                // Ads are shown and the session is logged out only when the purchase state is 0. A
                // null or other state only updates the title.
                val currentState = holder.getPurchaseState().value as Int?
                if (currentState != null && currentState == 0) {
                    mainActivity.setAdVisible(true)

                    // Clear filter selection
                    mainActivity.getSharedPrefsV6().edit {
                        remove("selected_styles")
                    }

                    mainActivity.getRealmManager().logOut()
                }
            }
            2 -> {
                mainActivity.setTitleText(mainActivity.getRealmManager().getUserEmail())
                var holder = StoreManager.instance
                if (holder == null) {
                    holder = StoreManager()
                }
                StoreManager.instance = holder
                // Ads are hidden for every purchase state except 2, null included. With state 2,
                // ad visibility is left as it was.
                val currentState = holder.getPurchaseState().value as Int?
                if (currentState == null || currentState != 2) {
                    mainActivity.setAdVisible(false)
                }
            }
            else -> {
                mainActivity.setTitleText(mainActivity.getString(R.string.user_action_not_signed_in))
            }
        }
    }

    /**
     * Option 1 shares text, 2 shares decoded drawings and 3 shares screen snapshots. Any option
     * outside 0 to 3 does nothing.
     */
    private fun handleShareOption(option: Int) {
        when (option) {
            0 -> mainActivity.hideDialog()
            1 -> {
                // Share the texts of the selected notes
                val fragment = mainActivity.getCurrentFragment()
                if (fragment != null) {
                    val selected = fragment.getSelectedItems()
                    // A null selection leaves the dialog open and selection mode on.
                    if (selected != null) {
                        val dialog = mainActivity.dialogShare
                        // toSet drops duplicate items before the empty check and the text build.
                        val items = selected.toSet()
                        if (items.isEmpty()) {
                            val message = dialog.context.getString(R.string.share_nothing_selected)
                            dialog.showToast(message)
                        } else {
                            val builder = StringBuilder()
                            // Notes with empty text are skipped, so texts "a", "" and "b" give "#
                            // a\n# b\n".
                            for (item in items) {
                                if (item.text.length == 0) {
                                    continue
                                }
                                builder.append("# " + item.text)
                                builder.append('\n')
                            }
                            val text = builder.toString()
                            // The dialog checks the text first (a blank text only shows its toast);
                            // otherwise a plain ACTION_SEND text intent is sent.
                            if (!dialog.validateNotEmpty(text)) {
                                val intent = Intent()
                                intent.action = "android.intent.action.SEND"
                                intent.type = "text/plain"
                                intent.putExtra("android.intent.extra.TEXT", text)
                                dialog.context.startActivity(intent)
                            }
                        }
                        // Runs after either the toast or the share attempt.
                        mainActivity.hideDialog()
                        mainActivity.setSelectionMode(false)
                    }
                }
            }
            2 -> {
                // Share the drawings of the selected notes
                val list = ArrayList<Bitmap>()
                // With no fragment or no selection, an empty list is still handed to
                // shareImages.
                val items = mainActivity.getCurrentFragment()?.getSelectedItems() ?: emptySet()
                for (item in items) {
                    val drawData = item.drawData
                    if (drawData != null) {
                        // decodeByteArray returns null for bytes it cannot decode, and the !! then
                        // throws a NullPointerException, ending the share.
                        val bitmap = BitmapFactory.decodeByteArray(drawData, 0, drawData.size)
                        list.add(bitmap!!)
                    }
                }
                mainActivity.dialogShare.shareImages(list)
                mainActivity.hideDialog()
                mainActivity.setSelectionMode(false)
            }
            3 -> {
                // Share snapshots of the selected notes as they are shown on screen
                val fragment = mainActivity.getCurrentFragment()
                if (fragment != null) {
                    val list = ArrayList<Bitmap>()
                    val selected = fragment.getSelectedItems()
                    if (selected != null) {
                        for (item in selected) {
                            // An index of -1 means the note is not a top-level row of the
                            // fragment's adapter.
                            val index = fragment.adapter?.dataSet?.indexOf(item) ?: -1
                            val itemView: View? = if (index == -1) {
                                // The note is shown inside its container's nested list
                                val containerIndex = fragment.adapter?.dataSet?.indexOf(item.container) ?: -1
                                // findViewHolderForAdapterPosition returns null for a row that is
                                // not laid out, so off-screen notes produce no bitmap and are left
                                // out.
                                val containerView = fragment.recyclerView?.findViewHolderForAdapterPosition(containerIndex)?.itemView
                                val nestedList = containerView?.findViewById<RecyclerView>(R.id.nested_list_view)
                                val nestedAdapter = nestedList?.adapter as? NoteAdapter
                                val nestedIndex = nestedAdapter?.dataSet?.indexOf(item) ?: -1
                                nestedList?.findViewHolderForAdapterPosition(nestedIndex)?.itemView
                            } else {
                                fragment.recyclerView?.findViewHolderForAdapterPosition(index)?.itemView
                            }
                            val overlay = itemView?.findViewById<View>(R.id.rotated_view)
                            // The overlay is hidden while drawing so it does not appear in the
                            // snapshot, and is restored to full alpha afterwards.
                            overlay?.alpha = 0.0f
                            if (itemView != null) {
                                // The bitmap takes the view's current size. createBitmap throws
                                // for a width or height of 0.
                                val bitmap = Bitmap.createBitmap(
                                    itemView.width, itemView.height,
                                    Bitmap.Config.ARGB_8888
                                )
                                bitmap.setHasAlpha(true)
                                itemView.draw(Canvas(bitmap))
                                list.add(bitmap)
                            }
                            overlay?.alpha = 1.0f
                        }
                    }
                    // Also runs when the selection is null, passing an empty list.
                    mainActivity.dialogShare.shareNotes(list)
                    mainActivity.hideDialog()
                    mainActivity.setSelectionMode(false)
                }
            }
        }
    }
}
