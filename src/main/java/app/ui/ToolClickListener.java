package app.ui;

import android.view.View;

import com.obbelix.widget.stickynotes.views.NoteEditToolsView;

/**
 * One listener for six tool buttons. mode picks the submenu to toggle: 0 font faces, 1 font sizes,
 * 2 alignments, 3 font colors, 4 pen sizes.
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
                noteEditToolsView.toggleSubMenu(noteEditToolsView.subMenuFontFaces);
                return;
            case 1:
                NoteEditToolsView noteEditToolsView2 = this.view;
                noteEditToolsView2.toggleSubMenu(noteEditToolsView2.subMenuFontSizes);
                return;
            case 2:
                NoteEditToolsView noteEditToolsView3 = this.view;
                noteEditToolsView3.toggleSubMenu(noteEditToolsView3.subMenuFontAligns);
                return;
            case 3:
                NoteEditToolsView noteEditToolsView4 = this.view;
                noteEditToolsView4.toggleSubMenu(noteEditToolsView4.subMenuFontColors);
                return;
            case 4:
                NoteEditToolsView noteEditToolsView5 = this.view;
                noteEditToolsView5.toggleSubMenu(noteEditToolsView5.subMenuPenSizes);
                return;
            // Every other mode value, including negatives and values above 5, toggles pen colors.
            default:
                NoteEditToolsView noteEditToolsView6 = this.view;
                noteEditToolsView6.toggleSubMenu(noteEditToolsView6.subMenuPenColors);
                return;
        }
    }
}
