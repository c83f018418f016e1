/*
 * Serves two modes that the caller chooses after construction: bind (or setupForEdit) for choosing
 * a password, and requestPassword (or setupForUnlock) for entering one. Both attach
 * TextMatchWatcher instances to the fields and leave the comparing to them. LockView itself only
 * fills the fields, hides the repeat field, sets the title and icon, and keeps the unlock watcher.
 */
package com.obbelix.widget.stickynotes.views

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.TextMatchWatcher
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem

/**
 * Password panel for locking a note or folder: a title, a lock status icon, the password field and
 * the repeat field. Inflates R.layout.view_lock into itself.
 */
class LockView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    val etPassword: EditText
    val etRepeat: EditText
    val tvTitle: TextView
    val ivLockStatus: ImageView

    /** The watcher set by [requestPassword]; removed from [etPassword] once the item is unlocked. */
    var passwordWatcher: TextWatcher? = null

    init {
        // Set before inflating so the inflated children stack vertically.
        orientation = VERTICAL
        // Inflating with this as the root attaches the layout's children to this LinearLayout,
        // which the findViewById calls below need.
        View.inflate(context, R.layout.view_lock, this)
        etPassword = findViewById(R.id.etPassword)
        etRepeat = findViewById(R.id.etRepeat)
        tvTitle = findViewById(R.id.tvTitle)
        ivLockStatus = findViewById(R.id.ivLockStatus)
    }

    fun setLockStatus(locked: Boolean) {
        // Locked shows ic_wrench_lock and unlocked shows ic_wrench_unlock.
        ivLockStatus.setImageResource(if (locked) R.drawable.ic_wrench_lock else R.drawable.ic_wrench_unlock)
    }

    /**
     * Edit mode: both fields start with the item's password, so leaving them untouched keeps it.
     * [onLockChanged] gets true whenever both fields hold the same non-empty text, else false. Its
     * result is ignored (typed Any? so the Java Function1 callbacks fit).
     */
    fun bind(item: WeeItem?, focus: Boolean, onLockChanged: (Any?) -> Any?) {
        val password = item?.password
        // A null item or password gives empty fields, since setText(null) shows empty text.
        etPassword.setText(password)
        etRepeat.setText(password)
        // Attached after setText, so filling the fields reports nothing.
        etPassword.addTextChangedListener(TextMatchWatcher(0, onLockChanged, this))
        etRepeat.addTextChangedListener(TextMatchWatcher(1, onLockChanged, this))
        // Focus is only requested; the keyboard is not shown from here.
        if (focus) {
            etPassword.requestFocus()
        }
    }

    fun setupForEdit(item: WeeItem?, focus: Boolean, onLockChanged: (Any?) -> Any?) {
        bind(item, focus, onLockChanged)
    }

    /**
     * Unlock mode: only the password field shows; [onUnlock] runs when its text equals the item's
     * password.
     */
    fun requestPassword(item: WeeItem?, onUnlock: () -> Any?) {
        // Unlocking needs a single entry, so the repeat field is hidden.
        etRepeat.visibility = View.GONE
        tvTitle.text = context.getString(R.string.app_password_title)
        // Stored in passwordWatcher before it is attached, so whoever unlocks can remove exactly
        // this listener.
        val watcher = TextMatchWatcher(2, item, onUnlock)
        passwordWatcher = watcher
        etPassword.addTextChangedListener(watcher)
    }

    fun setupForUnlock(item: WeeItem?, onUnlock: () -> Any?) {
        requestPassword(item, onUnlock)
    }
}
