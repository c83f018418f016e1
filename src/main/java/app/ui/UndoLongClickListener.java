/*
 * Handles a long click by moving the most recent stroke from DrawView's redo list back onto its
 * stroke list, then updating the undo, redo and delete controls through an AlphaUpdater.
 */
package app.ui;

import android.view.View;

import com.obbelix.widget.stickynotes.views.DrawView;


import java.util.ArrayList;

public final class UndoLongClickListener implements View.OnLongClickListener {
    public final View viewsDeleteContainer;
    public final DrawView drawView;
    public final View redoView;
    public final View undoView;

    public UndoLongClickListener(DrawView drawView, View redoView, View undoView, View viewsDeleteContainer) {
        this.drawView = drawView;
        this.redoView = redoView;
        this.undoView = undoView;
        this.viewsDeleteContainer = viewsDeleteContainer;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View it) {
        DrawView drawView = this.drawView;
        if (drawView != null) {
            // AlphaUpdater ignores its mode, so the 0 passed here only fills the parameter.
            AlphaUpdater alphaUpdater = new AlphaUpdater(this.redoView, this.undoView, this.viewsDeleteContainer, drawView, 0);
            ArrayList redoStrokes = drawView.getRedoStrokes();
            ArrayList strokes = drawView.getStrokes();
            // With nothing to restore, the controls are only refreshed from the current stroke
            // count.
            if (redoStrokes.isEmpty()) {
                alphaUpdater.invoke(Boolean.valueOf(!strokes.isEmpty()), Boolean.FALSE);
            } else {
                // Taking the last entry makes the redo list last-in, first-out; invalidate makes
                // the view redraw with the restored stroke.
                strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
                drawView.invalidate();
                // The stroke list can't be empty at this point, so the first flag is simply TRUE.
                alphaUpdater.invoke(Boolean.TRUE, Boolean.valueOf(!redoStrokes.isEmpty()));
            }
        }
        // The long click is reported as consumed even when drawView is null.
        return true;
    }
}
