/*
 * Function2 callback that dims or brightens the redo, undo and delete-container views from two
 * Boolean flags, using 1.0 for active and 0.3 for dimmed.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import android.view.View;

import com.obbelix.widget.stickynotes.views.DrawView;

public final class AlphaUpdater implements Function2 {
    public final int mode;
    public final View redoView;
    public final View undoView;
    public final View viewsDeleteContainer;
    public final DrawView drawView;

    public AlphaUpdater(View redoView, View undoView, View viewsDeleteContainer, DrawView drawView, int mode) {
        this.mode = mode;
        this.redoView = redoView;
        this.undoView = undoView;
        this.viewsDeleteContainer = viewsDeleteContainer;
        this.drawView = drawView;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        Unit unit = Unit.INSTANCE;
        // Both branches set identical alphas, so the mode value has no effect on the result.
        switch (this.mode) {
            case 0:
                // Both arguments are unboxed as Boolean; a null or a non-Boolean argument throws
                // before any alpha changes.
                boolean hasStrokes = (Boolean) first;
                boolean hasRedoStrokes = (Boolean) second;
                // Example: first=true, second=false gives redo 1.0, undo 0.3 and delete container
                // 1.0.
                this.redoView.setAlpha(!hasStrokes ? 0.3f : 1.0f);
                this.undoView.setAlpha(hasRedoStrokes ? 1.0f : 0.3f);
                // The delete container is enabled while strokes exist or the draw view reports
                // content.
                this.viewsDeleteContainer.setAlpha((hasStrokes || this.drawView.hasContent()) ? 1.0f : 0.3f);
                return unit;
            default:
                boolean hasStrokes2 = (Boolean) first;
                boolean hasRedoStrokes2 = (Boolean) second;
                this.redoView.setAlpha(!hasStrokes2 ? 0.3f : 1.0f);
                this.undoView.setAlpha(hasRedoStrokes2 ? 1.0f : 0.3f);
                this.viewsDeleteContainer.setAlpha((hasStrokes2 || this.drawView.hasContent()) ? 1.0f : 0.3f);
                return unit;
        }
    }
}
