/*
 * Handles three tool clicks chosen by kind, with each constructor argument cast to the type that
 * kind needs. Kind 0 checks a new password, shows progress and sends the encoded password with the
 * current account id as an account update. Kind 1 moves the last pen stroke onto the redo list and
 * refreshes the tools' alpha state. Kind 2, which the secondary constructor sets, switches the
 * edit tools from the text panel to the pen panel.
 */
package app.listeners

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.network.MultiCallback
import app.sync.SyncApi
import app.ui.AlphaUpdater
import app.ui.callbacks.DispatchingCallback
import app.widget.helpers.encodeString
import com.obbelix.widget.stickynotes.utils.hideKeyboard
import app.widget.helpers.validateCredentials
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.models.MongoAccount
import com.obbelix.widget.stickynotes.views.DrawView
import com.obbelix.widget.stickynotes.views.NoteEditToolsView

/**
 * Fields are cast per kind, so passing a view of another type for a kind ends in a
 * ClassCastException at click time.
 */
class NoteToolClickListener(private val textField: View?, private val host: KeyEvent.Callback, private val canvas: View?, private val indicator: View?, private val kind: Int) : View.OnClickListener {

    /**
     * The argument order differs from the primary constructor: textField moves to first, host to
     * second, and kind is fixed at 2.
     */
    constructor(host: NoteEditToolsView, canvas: DrawView?, textField: EditText?, indicator: ImageView?) : this(textField, host, canvas, indicator, 2)

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val myApp = host as ActivityOnboarding
                val input = textField as EditText
                val password = input.text.toString().trim()
                // Only the password is checked here, the e-mail is a placeholder that passes the
                // address check
                val message = myApp.validateCredentials(
                    email = "temp@temp.com",
                    password = password
                )

                if (message != null) {
                    val feedbackView = canvas as TextView
                    myApp.setTextOnUi(feedbackView, message)
                    return
                }

                val feedbackView = canvas as TextView
                feedbackView.text = ""
                val action = indicator as ProgressBar
                myApp.setProgressOnUi(view, action, true)
                val helper = myApp.accountManager
                // With no accountManager the progress stays on and no request is made.
                if (helper != null) {
                    val processor = ResultCallback(myApp, action, view, feedbackView, 0)
                    val accountId = helper.mongoUser.accountId
                    val passwordHash = password.encodeString()
                    val account = MongoAccount(pass = passwordHash, id = accountId)
                    val callback = DispatchingCallback(7, helper, processor)
                    // The update is enqueued, so onClick returns before any result arrives; the
                    // DispatchingCallback wrapped in MultiCallback receives it.
                    SyncApi.api.updateAccount(account).enqueue(MultiCallback(callback, 5))
                }
            }
            1 -> {
                val drawView = textField as DrawView?

                if (drawView != null) {
                    val indicatorView = indicator
                    val hostView = host as View
                    val canvasView = canvas
                    val alphaUpdater = AlphaUpdater(hostView, canvasView, indicatorView, drawView, 1)
                    val strokes = drawView.strokes
                    // There is nothing to undo, so the strokes stay as they are and only the alpha
                    // state is refreshed, with redo enabled if the redo list holds strokes.
                    if (strokes.isEmpty()) {
                        alphaUpdater.invoke(false, drawView.redoStrokes.isNotEmpty())
                    } else {
                        // The last stroke moves to redoStrokes and the view redraws. With 3
                        // strokes, 2 remain and invoke(true, true) runs; with 1 stroke,
                        // invoke(false, true) runs.
                        drawView.redoStrokes.add(strokes.removeAt(strokes.lastIndex))
                        drawView.invalidate()
                        alphaUpdater.invoke(strokes.isNotEmpty(), true)
                    }
                }
            }
            else -> {
                val view = host as NoteEditToolsView
                // When tool 1 is already selected, the click does nothing.
                if (view.selectedTool != 1) {
                    view.triangleTool?.animate()?.translationX(view.dpi * 50)?.setDuration(200L)?.start()
                    (canvas as DrawView?)?.isClickable = true

                    (textField as EditText?)?.hideKeyboard(view.context)

                    (indicator as ImageView?)?.let { icon ->
                        icon.setImageResource(R.drawable.ic_arrow_back_ios)
                        // Padding scales with dpi: at dpi 2.0 each side gets 14 px.
                        val pad = (view.dpi * 7).toInt()
                        icon.setPadding(pad, pad, pad, pad)
                    }
                    view.findViewById<View>(R.id.containerNoteToolsText).visibility = View.GONE
                    view.findViewById<View>(R.id.containerNoteToolsPen).visibility = View.VISIBLE

                    view.openedMenu = null
                }
            }
        }
    }
}
