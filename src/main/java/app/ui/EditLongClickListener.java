/*
 * Handles a long click on an edit tool by showing the erase-drawing popup of the hosting
 * ActivityEdit, unless the draw view is empty.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import com.obbelix.widget.stickynotes.ActivityEdit;
import com.obbelix.widget.stickynotes.views.DrawView;
import com.obbelix.widget.stickynotes.views.NoteEditToolsView;

public final class EditLongClickListener implements View.OnLongClickListener {
    public final DrawView drawView;
    public final NoteEditToolsView toolsView;

    public EditLongClickListener(DrawView drawView, NoteEditToolsView toolsView) {
        this.drawView = drawView;
        this.toolsView = toolsView;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View it) {
        DrawView drawView = this.drawView;
        // A null drawView skips this check and goes on to the popup. An empty one returns false,
        // so the long click is not consumed.
        if (drawView != null && !drawView.hasContent()) {
            return false;
        }
        Context context = this.toolsView.getContext();
        // If the tools view's context is not an ActivityEdit, no popup is shown, but the click is
        // still reported as consumed.
        ActivityEdit activityEdit = context instanceof ActivityEdit ? (ActivityEdit) context : null;
        if (activityEdit != null) {
            activityEdit.showPopup(activityEdit.getPopupEraseDrawing());
        }
        return true;
    }
}
