package app.ui;

import android.view.View;

import com.obbelix.widget.stickynotes.views.NoteEditToolsView;

/**
 * One listener for six tool buttons. mode picks the submenu to toggle, as NoteEditToolsView binds
 * them: 0 font colors, 1 pen colors, 2 alignments, 3 font sizes, 4 pen eraser, 6 pen sizes, other font faces.
 */
public final class ToolClickListener implements View.OnClickListener {
    public final int mode;
    public final NoteEditToolsView view;

    public ToolClickListener(NoteEditToolsView noteEditToolsView, int mode) {
        this.mode = mode;
        this.view = noteEditToolsView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                NoteEditToolsView noteEditToolsView = this.view;
                noteEditToolsView.toggleMenu(noteEditToolsView.getSubMenuFontColors());
                return;
            case 1:
                NoteEditToolsView noteEditToolsView2 = this.view;
                noteEditToolsView2.toggleMenu(noteEditToolsView2.getSubMenuPenColors());
                return;
            case 2:
                NoteEditToolsView noteEditToolsView3 = this.view;
                noteEditToolsView3.toggleMenu(noteEditToolsView3.getSubMenuFontAligns());
                return;
            case 3:
                NoteEditToolsView noteEditToolsView4 = this.view;
                noteEditToolsView4.toggleMenu(noteEditToolsView4.getSubMenuFontSizes());
                return;
            case 4:
                NoteEditToolsView noteEditToolsView5 = this.view;
                noteEditToolsView5.toggleMenu(noteEditToolsView5.getSubMenuPenEraser());
                return;
            case 6:
                this.view.toggleMenu(this.view.getSubMenuPenSizes());
                return;
            // Every other mode value, including negatives, 5 and values above 6, toggles font faces.
            default:
                NoteEditToolsView noteEditToolsView6 = this.view;
                noteEditToolsView6.toggleMenu(noteEditToolsView6.getSubMenuFontFaces());
                return;
        }
    }
}
