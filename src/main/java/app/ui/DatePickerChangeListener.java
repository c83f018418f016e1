/*
 * Restarts an idle counter on WrenchToolsView whenever the DatePicker date changes, and schedules
 * a DelayedAction one second later on the main looper only if no count is already in progress.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.DatePicker;

import com.obbelix.widget.stickynotes.views.WrenchToolsView;

public final class DatePickerChangeListener implements DatePicker.OnDateChangedListener {
    public final WrenchToolsView toolsView;

    public DatePickerChangeListener(WrenchToolsView wrenchToolsView) {
        this.toolsView = wrenchToolsView;
    }

    @Override // android.widget.DatePicker.OnDateChangedListener
    public final void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        WrenchToolsView wrenchToolsView = this.toolsView;
        // A value above -1 counts as a count already in progress.
        boolean idleTimerRunning = wrenchToolsView.getDatePickerScrollIdleSeconds() > -1;
        wrenchToolsView.setDatePickerScrollIdleSeconds(0);
        // Posting only when no count is in progress keeps repeated changes from stacking
        // callbacks; later changes just reset the counter to 0.
        if (!idleTimerRunning) {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(wrenchToolsView, 1), 1000L);
        }
    }
}
