/*
 * Sends one callback value to a branch chosen by an integer kind, and each branch casts owner and
 * payload to the objects it needs. The branches cancel a handler runnable, apply a note holder
 * style, show onboarding folder counts, react to billing states and open a widget item in the edit
 * or main screen. Others finish sync requests and logins, or recolour the font and pen tools. Each
 * cast is unchecked, so if a kind is paired with an owner or payload of another type, a
 * ClassCastException is thrown when the callback is invoked.
 */
package app.ui.callbacks

import app.listeners.UploadOrSwatchClickListener
import app.listeners.ResultCallback
import adapters.holders.DecorInfo
import app.sync.NoteSyncRepository
import app.sync.SyncApi
import app.sync.SyncResponseHandler
import app.tasks.CallbackHolder
import app.tasks.CompletionCallback
import app.widget.helpers.getErrorMessage
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.obbelix.widget.stickynotes.ActivityEdit
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.ActivityWidgetHelper
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.views.DrawView
import com.obbelix.widget.stickynotes.utils.getHolderResource
import com.obbelix.widget.stickynotes.views.NoteEditToolsView
import io.realm.Realm

/**
 * Single-argument callback whose behaviour is selected by [kind]; [owner] and [payload]
 * are the objects the selected branch works on.
 */
class DispatchingCallback(
    val kind: Int,
    val owner: Any?,
    val payload: Any?,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Kinds 0 to 9 have their own branches, and any other value, negatives included, goes to
        // the pen-colour branch.
        when (kind) {
            0 -> {
                // The throwable is cast only to check its type, and the payload runnable is
                // removed from the dispatcher's handler whatever the value is.
                value as Throwable?
                (owner as HandlerDispatcher).handler.removeCallbacks(payload as Runnable)
            }
            1 -> {
                val decor = value as DecorInfo
                val colorPresetId = decor.id
                val ownerActivity = owner as ActivityEdit

                // An id of -1 opens the style picker popup instead of applying a style.
                if (colorPresetId == -1) {
                    ownerActivity.showPopup(ownerActivity.popupStylesPicker)
                } else {
                    val iconRes = colorPresetId.getHolderResource()
                    (payload as ImageView).setImageResource(iconRes)
                    ownerActivity.holderStyle = decor
                }
            }
            2 -> {
                val children = value as List<*>?
                val owner = owner as ActivityOnboarding
                // A null list closes the activity's Realm and clears the field, so later code
                // finds no open instance.
                if (children == null) {
                    owner.realm?.close()
                    owner.realm = null
                } else {
                    val panel = payload as RelativeLayout
                    panel.visibility = View.VISIBLE

                    // If the details panel is missing, the !! fails at once; when it is found, it
                    // is hidden while the folder panel is shown.
                    val emptyRoot = owner.incDetails.findViewById<View>(R.id.onboarding_details_panel)!!

                    emptyRoot.visibility = View.GONE
                    val count = owner.incDetails.findViewById<TextView>(R.id.onboarding_details_panel_count)
                    // With three children, for example, the count string is formatted with 3.
                    count.text = owner.getString(R.string.onboarding_folder_count, children.size)

                    // The listener gets the same list and views, so it works on the children
                    // counted here.
                    panel.setOnClickListener(
                        UploadOrSwatchClickListener(emptyRoot, panel, owner, children, count, 0)
                    )
                }
            }
            3 -> {
                val status = value as Int?
                val owner = owner as Pair<*, *>
                // Only pairs whose first element is 2 are handled, and any other pair skips the
                // billing-message reset as well.
                if ((owner.first as Number).toInt() == 2) {
                    val activity = payload as ActivityOnboarding
                    // A status of 2 switches to the create panel and 1 slides the panels out,
                    // while null or any other value changes no panel.
                    status?.let { state ->
                        if (state == 2) {
                            activity.switchPanel(activity.incCreate)
                        }
                        if (state == 1) {
                            activity.slideOutPanels()
                        }
                    }
                    // After handling, the billing message is reset to Pair(0, null), and the reset
                    // is skipped when billingManager or its message is null.
                    activity.billingManager?.billingMessage()?.value = Pair(0, null)
                }
            }
            4 -> {
                value as Realm?
                val activity = payload as ActivityWidgetHelper
                // The item id comes from the launching intent, and a null id is passed to findItem
                // unchanged.
                val itemId = activity.intent.getStringExtra("extra_item_id")
                val item = (owner as NoteSyncRepository).findItem(itemId)
                // When no item is found, a toast is shown and the helper activity closes.
                if (item == null) {
                    Toast.makeText(activity, "Could not open item", Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    // Folders open in ActivityMain and other items in ActivityEdit, and both get
                    // the item id as hex and Int.MAX_VALUE as the widget id.
                    if (item.isFolder) {
                        val intent = Intent(activity, ActivityMain::class.java)
                        intent.putExtra("extra_item_id", item._id.toHexString())
                        intent.putExtra(
                            "extra_widget_id",
                            Int.MAX_VALUE
                        )
                        activity.startActivity(intent)
                    } else {
                        val intent = Intent(activity, ActivityEdit::class.java)
                        intent.putExtra("extra_item_id", item._id.toHexString())
                        intent.putExtra(
                            "extra_widget_id",
                            Int.MAX_VALUE
                        )
                        activity.startActivity(intent)
                    }
                    // The helper finishes after starting either screen.
                    activity.finish()
                }
            }
            5 -> {
                value as Throwable?
                payload as CallbackHolder
                (owner as CompletionCallback).complete(null)
            }
            6 -> {
                // A false value sends nothing, while true needs a non-null session id or the !!
                // throws.
                if (value as Boolean) {
                    val repository = payload as NoteSyncRepository
                    val sessionId = repository.mongoUser.sessionId!!
                    SyncApi.sendSyncRequest(
                        owner as SyncRequest,
                        sessionId,
                        SyncResponseHandler(repository, 0)
                    )
                }
            }
            7 -> {
                // A null result logs the repository out first, and the callback still receives the
                // null.
                val res = value as String?
                if (res == null) {
                    (owner as NoteSyncRepository).logOut()
                }
                (payload as ResultCallback).invoke(res)
            }
            8 -> {
                // A non-null code is turned into a message, and finishSync runs in both outcomes,
                // with null when there is no error.
                val appError = value as Int?
                val error = appError?.getErrorMessage()
                val ownerRepo = owner as NoteSyncRepository
                ownerRepo.finishSync(error, false)

                val callback = payload as (Boolean) -> Unit
                if (appError == null) {
                    callback.invoke(true)
                } else {
                    // A 401, for example, ends the sync with its message, logs out and then
                    // reports false.
                    if (appError == 401) {
                        ownerRepo.logOut()
                    }
                    callback.invoke(false)
                }
            }
            9 -> {
                // The HSV floats become an opaque ARGB int; for example, [0, 1, 1] gives red,
                // which is applied as the font colour.
                val hsv = value as FloatArray
                val color = Color.HSVToColor(hsv)
                (owner as NoteEditToolsView).applyFontColor(
                    color,
                    payload as EditText,
                    false
                )
            }
            else -> {
                val hsv = value as FloatArray
                val color = Color.HSVToColor(hsv)
                val owner = owner as NoteEditToolsView
                // The draw view may be null, and the button tint is updated either way.
                val drawView = payload as DrawView?

                drawView?.setPenColor(color)

                // Pure white clears the tint so the icon keeps its own colours, and any other
                // colour, near-white included, tints it.
                if (color == Color.WHITE) {
                    owner.btnPenColorImageView?.imageTintList = null
                } else {
                    owner.btnPenColorImageView?.imageTintList = ColorStateList.valueOf(color)
                }
            }
        }
    }
}
