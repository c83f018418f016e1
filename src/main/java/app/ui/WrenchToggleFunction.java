/*
 * Function1 adapter that passes a Boolean lock flag to WrenchToolsView.applyLockState, always with
 * true as the second argument.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.obbelix.widget.stickynotes.views.WrenchToolsView;

public final class WrenchToggleFunction implements Function1<Object, Unit> {
    public final int mode;
    public final WrenchToolsView view;

    public WrenchToggleFunction(WrenchToolsView wrenchToolsView, int mode) {
        this.mode = mode;
        this.view = wrenchToolsView;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object value) {
        // Both branches do the same thing, so any mode gives the same result; a non-Boolean value
        // throws ClassCastException.
        switch (this.mode) {
            case 0:
                boolean locked = (Boolean) value;
                this.view.applyLockState(locked, true);
                return Unit.INSTANCE;
            default:
                boolean locked2 = (Boolean) value;
                this.view.applyLockState(locked2, true);
                return Unit.INSTANCE;
        }
    }
}
