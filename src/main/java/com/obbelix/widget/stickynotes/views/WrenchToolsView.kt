/*
 * A sliding tool panel for the note editor that edits a note's transparency, rotation, reminder
 * and lock. bindNote must run first: it looks up every lateinit view, loads the controls from the
 * note, and attaches listeners built from helper classes that take this view plus an integer code.
 * setTransparency and setRotation update the note's card and labels and keep bgAlpha and
 * rotationAngle. reminderDate holds the reminder, and the pickers are read only once
 * datePickerScrollIdleSeconds has left -1. A note with a password keeps the editor hidden and
 * dimmed until the lock submenu calls back, and revealLockSubMenu then restores the editor.
 */
package com.obbelix.widget.stickynotes.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import app.storage.InvokeAction
import app.ui.DatePickerChangeListener
import app.ui.DelayedAction
import app.ui.SeekBarListener
import app.ui.SlidingMenuLayout
import app.ui.TimePickerChangeListener
import app.ui.WrenchClickListener
import app.ui.WrenchToggleFunction
import com.obbelix.widget.stickynotes.utils.hideKeyboard

import com.obbelix.widget.stickynotes.ActivityEdit
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem

import java.util.Calendar
import java.util.Date

class WrenchToolsView(context: Context, attrs: AttributeSet) : SlidingMenuLayout(context, attrs) {

    /**
     * These lateinit views are assigned only in bindNote, so reading any of them before that call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var subMenuAlpha: View
    lateinit var subMenuReminders: View
    lateinit var subMenuLock: LockView
    lateinit var subMenuAngle: View
    lateinit var tvTransparency: TextView
    lateinit var tvRotation: TextView
    lateinit var ivReminders: ImageView
    lateinit var ivLock: ImageView
    lateinit var datePicker: DatePicker
    lateinit var timePicker: TimePicker
    var note: WeeItem? = null
    /**
     * A null value means no reminder, and updateReminderIcon picks its icons from this.
     */
    var reminderDate : Date? = null

    /**
     * These mirror the labels; with no note bound they match the defaults of 0 degrees and 100
     * percent.
     */
    var rotationAngle = 0
    var bgAlpha: Int = 100

    var editText : EditText? = null
    var activityEdit : ActivityEdit? = null
    var islocked : Boolean = false

    /**
     * A value of -1 marks the pickers as untouched, and any value above it makes
     * getReminderValueIfSet read the pickers.
     */
    var datePickerScrollIdleSeconds = -1

    /**
     * DatePicker and Calendar both count months from 0, so the month passes straight through.
     * Seconds and milliseconds are not among the five fields set, so they keep the current clock
     * values.
     */
    private fun getReminderValue() : Date{
        val calendar = Calendar.getInstance()
        calendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute)
        return calendar.getTime()
    }

    fun updateReminderFromPickers() {
        reminderDate = getReminderValue()
    }

    /**
     * If the pickers were never touched, this returns the date taken from the bound note, or null,
     * unchanged.
     */
    fun getReminderValueIfSet() : Date?{
        if(datePickerScrollIdleSeconds > -1){
            updateReminderFromPickers()
        }
        return reminderDate
    }

    /**
     * When resetDefault is true the card is left alone and only the label and bgAlpha change. For
     * example, 45 sets alpha 0.45 on the card and on the noteIcon in its ConstraintLayout parent,
     * and shows "45%".
     */
    fun setTransparency(value: Int, cardView: CardView?, resetDefault : Boolean) {
        if(!resetDefault){
            cardView?.alpha = value.toFloat() / 100
            val cardParent = cardView?.parent
            (cardParent as? ConstraintLayout)?.let {
                val ivIcon = it.findViewById<ImageView>(R.id.noteIcon)
                ivIcon?.alpha = value.toFloat() / 100
            }
        }

        tvTransparency.text = "$value%"
        bgAlpha = value

    }

    /**
     * The card's parent is rotated, not the card itself. A null or non-ViewGroup parent rotates
     * nothing, while the label and field still update; for example, 15 shows "15°".
     */
    fun setRotation(value: Int, cardView: CardView?, resetDefault : Boolean) {
        if(!resetDefault){
            cardView?.parent.let {
                if(it is ViewGroup){
                    it.rotation = value.toFloat()
                }
            }
        }
        this.rotationAngle = value
        tvRotation.text = "$value\u00b0"
    }

    /**
     * Unlike the other setters, resetDefault true here is the case that also moves the pickers to
     * the stored reminder. Without a reminder, only the icons reset and the pickers keep their
     * values.
     */
    fun updateReminderIcon(icon: ImageView?, resetDefault: Boolean) {

        if (reminderDate is Date) {
            icon?.setImageResource(R.drawable.ic_drawer_reminders_set)
            ivReminders.setImageResource(R.drawable.ic_wrench_reminders_filled)
            if(!resetDefault){
                return
            }

            val calendar = Calendar.getInstance()
            // reminderDate is a mutable property and cannot be smart-cast, so the is-check above
            // is what makes this !! hold.
            calendar.time = reminderDate!!
            timePicker.hour = calendar.get(Calendar.HOUR_OF_DAY)
            timePicker.minute = calendar.get(Calendar.MINUTE)
            datePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )

        } else {
            icon?.setImageResource(R.drawable.ic_drawer_reminders)
            ivReminders.setImageResource(R.drawable.ic_drawer_reminders)
        }
    }


    /**
     * Only ivReminders is visibly dimmed to 0.3, while the other three controls just toggle
     * isEnabled.
     */
    private fun setPasswordPendingUIEnabled(enabled: Boolean) {
        tvRotation.isEnabled = enabled
        tvTransparency.isEnabled = enabled
        ivReminders.isEnabled = enabled
        ivLock.isEnabled = enabled
        ivReminders.alpha = if (enabled) 1.0f else 0.3f
    }

    /**
     * The views are looked up before anything reads them, which is why this call must come before
     * the other methods that touch the lateinit fields.
     */
    fun bindNote(note: WeeItem?, noteView: CardView?, editText: EditText?, activityEdit: ActivityEdit?) {
        reminderDate = note?.dateReminder
        this.editText = editText
        this.activityEdit = activityEdit
        this.note = note

        subMenuAngle = findViewById(R.id.subMenuAngle)
        subMenuAlpha = findViewById(R.id.subMenuAlpha)
        subMenuReminders = findViewById(R.id.subMenuReminders)
        subMenuLock = findViewById(R.id.subMenuLock)
        highlight = findViewById(R.id.optionHighlight)
        // link valuePickers
        tvTransparency = findViewById(R.id.tvTransparency)
        tvRotation = findViewById(R.id.tvRotation)
        ivReminders = findViewById(R.id.ivReminders)
        ivLock = findViewById(R.id.ivLock)
        datePicker = findViewById(R.id.datePicker)
        timePicker = findViewById(R.id.timePicker)

        // Each submenu gets its own highlight x offset, spaced 50 apart, and the superclass
        // scaleHighlightXMap then scales them.
        highlightXMap[subMenuAngle] = 6.0f
        highlightXMap[subMenuAlpha] = 56.0f
        highlightXMap[subMenuReminders] = 106.0f
        highlightXMap[subMenuLock] = 156.0f
        super.scaleHighlightXMap()

        val ivReminderSet = findViewById<ImageView>(R.id.ivReminders_set)
        // Passing true loads the pickers with the saved reminder.
        updateReminderIcon(ivReminderSet, true)

        val alphaSeekBar = findViewById<SeekBar>(R.id.alpha_SeekBar)
        val alpha = note?.alpha ?: 100
        // The progress is set before the listener is attached, so loading the note's value does
        // not reach the new listener. The angle seek bar below is attached the same way.
        alphaSeekBar.progress = alpha

        // resetDefault true leaves the card untouched and syncs only the label and bgAlpha.
        setTransparency(alpha, noteView, true)
        alphaSeekBar.setOnSeekBarChangeListener(SeekBarListener(this, noteView, 0))

        val angleSeekBar = findViewById<SeekBar>(R.id.angle_SeekBar)
        val angle = note?.angle ?: 0
        setRotation(angle, noteView, true)
        angleSeekBar.progress = angle
        angleSeekBar.setOnSeekBarChangeListener(SeekBarListener(this, noteView, 1))

        // A null or empty password counts as unprotected.
        val hasPassword = (this.note?.password ?: "").isNotEmpty()
        if (hasPassword) {
            // Protected note: hide its content and dim the toolbar until the password is checked
            this.activityEdit?.let {
                it.noteEditText?.visibility = View.GONE
                it.drawView?.visibility = View.GONE
                it.backgroundButton?.alpha = 0.3f
                it.holderButton?.alpha = 0.3f
                it.textToolsButton?.alpha = 0.3f
                it.wrenchButton?.alpha = 0.3f
                it.shareButton?.alpha = 0.3f
                it.menuOpen = true
            }
            // The panel is forced visible with the lock submenu open, and the other controls stay
            // disabled until the password callback.
            visibility = View.VISIBLE
            toggleMenu(subMenuLock)
            setPasswordPendingUIEnabled(false)
            subMenuLock.requestPassword(this.note, InvokeAction(this, 6))
        } else {
            subMenuLock.bind(this.note, false, WrenchToggleFunction(this, 0))
        }
        // islocked starts false, so for a protected note this flips the icon and submenu state to
        // locked without a toast, and for an unprotected note it does nothing.
        applyLockState(hasPassword, false)

        // The submenu status is set back to false after applyLockState set it to true, while
        // islocked stays true.
        if(hasPassword) subMenuLock.setLockStatus(false)

        ivReminders.setOnClickListener(WrenchClickListener(this, 0))
        tvTransparency.setOnClickListener(WrenchClickListener(this, 1))
        tvRotation.setOnClickListener(WrenchClickListener(this, 2))
        ivLock.setOnClickListener(WrenchClickListener(this, 3))
        findViewById<View>(R.id.ivReminders_set).setOnClickListener(WrenchClickListener(this, 4))
        timePicker.setOnTimeChangedListener(TimePickerChangeListener(this))

        datePicker.setOnDateChangedListener(DatePickerChangeListener(this))
    }
    /**
     * This acts only when the state changes, so repeating the same value neither re-toasts nor
     * toggles the submenu. With showMessage set, locking toggles the lock submenu and unlocking
     * clears both password fields.
     */
    fun applyLockState(locked: Boolean, showMessage: Boolean) {
        if (locked != islocked){
            islocked = locked
            val messageId = if(locked) R.string.notification_lock_set else R.string.notification_lock_removed
            val icon = if(locked) R.drawable.ic_wrench_lock else R.drawable.ic_wrench_unlock
            ivLock.setImageResource(icon)
            subMenuLock.setLockStatus(locked)
            if(showMessage){
                Toast.makeText(context 	, messageId, Toast.LENGTH_SHORT).show()

                if(locked) {
                    toggleMenu(subMenuLock)
                } else{
                    subMenuLock.etPassword.text.clear()
                    subMenuLock.etRepeat.text.clear()

                }
            }
        }
    }

    /**
     * This closes whichever submenu is open and clears the highlight. The keyboard is hidden
     * unless the selected view is the note's editText.
     */
    override fun onMenuSelected(menu: View?) {
        openedMenu?.let {
            it.visibility = View.GONE
            highlight?.alpha = 0.0f
            openedMenu = null
        }

        if(menu != null && menu != editText) menu.hideKeyboard(context)

    }

    override fun toggleMenu(menu: View?) {
        super.toggleMenu(menu)

        // If the lock submenu ends up hidden while focus is elsewhere than the note editor, the
        // keyboard is dismissed through the password field. If it is shown, action code 2 is
        // scheduled after 500 ms.
        if(subMenuLock.visibility == View.GONE  && activityEdit?.currentFocus != editText) {
            subMenuLock.etPassword.hideKeyboard(context)
            return
        }
        if(subMenuLock.visibility == View.VISIBLE){
            subMenuLock.postDelayed(DelayedAction(this, 2), 500)
        }
    }

    companion object {
        @JvmField
        val DEFAULT_FLAG = 0

        @JvmStatic
        fun revealLockSubMenu(wrenchTools: WrenchToolsView){
            wrenchTools.activityEdit?.let {
                it.noteEditText?.visibility = View.VISIBLE
                it.drawView?.visibility = View.VISIBLE
                it.backgroundButton?.alpha = 1.0f
                it.holderButton?.alpha = 1.0f
                it.textToolsButton?.alpha = 1.0f
                it.wrenchButton?.alpha = 1.0f
                it.shareButton?.alpha = 1.0f
                it.menuOpen = false
            }
            wrenchTools.setPasswordPendingUIEnabled(true)
            val lockScreen = wrenchTools.subMenuLock.apply {
                etRepeat.visibility = View.VISIBLE
                tvTitle.text =
                    this.context.getString(R.string.notification_lock_title_repeat_password)
                etPassword.removeTextChangedListener(passwordWatcher)
                setLockStatus(true)
            }
            lockScreen.bind(wrenchTools.note, false, WrenchToggleFunction(wrenchTools, 1))
            wrenchTools.postDelayed(DelayedAction(wrenchTools, 0), 500)
        }

        @JvmStatic
        fun hideLockView(wrenchTools: WrenchToolsView){
            wrenchTools.onMenuSelected(wrenchTools.subMenuLock.etPassword)
            wrenchTools.visibility = View.GONE
            wrenchTools.activityEdit?.wrenchTools?.visibility = View.GONE
        }
    }
}
