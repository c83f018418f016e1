package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.TimePicker;

import com.obbelix.widget.stickynotes.views.WrenchToolsView;

public final class TimePickerChangeListener implements TimePicker.OnTimeChangedListener {
    public final WrenchToolsView toolsView;

    public TimePickerChangeListener(WrenchToolsView wrenchToolsView) {
        this.toolsView = wrenchToolsView;
    }

    @Override // android.widget.TimePicker.OnTimeChangedListener
    public final void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        WrenchToolsView wrenchToolsView = this.toolsView;
        // Any value above -1 means a check is already pending, so only the first change after idle
        // posts one. Every change resets the counter to 0.
        boolean idleTimerRunning = wrenchToolsView.getDatePickerScrollIdleSeconds() > -1;
        wrenchToolsView.setDatePickerScrollIdleSeconds(0);
        if (!idleTimerRunning) {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(wrenchToolsView, 1), 1000L);
        }
    }
}
