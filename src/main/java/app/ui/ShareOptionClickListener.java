/*
 * Click listener that forwards a fixed integer to a Function1 callback, chosen by mode.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class ShareOptionClickListener implements View.OnClickListener {
    public final int mode;
    public final Function1 listener;

    public ShareOptionClickListener(Function1 function1, int mode) {
        this.mode = mode;
        this.listener = function1;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The mapping swaps neighbours in pairs: mode 0 sends 1, mode 1 sends 0, mode 2 sends 3,
        // and any other mode sends 2.
        switch (this.mode) {
            case 0:
                this.listener.invoke(1);
                return;
            case 1:
                this.listener.invoke(0);
                return;
            case 2:
                this.listener.invoke(3);
                return;
            default:
                this.listener.invoke(2);
                return;
        }
    }
}
