/*
 * Click handler for font-style toggle buttons. It recolours the button tint from the current
 * style, stores the toggled style on NoteEditToolsView, then asks the view to refresh its font
 * face. Styles are the ints 0 to 3, and includeItalic decides the italic half of each one.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.view.View;

import com.obbelix.widget.stickynotes.R;
import com.obbelix.widget.stickynotes.utils.ExtensionsKt;

import com.obbelix.widget.stickynotes.views.NoteEditToolsView;

public final class TintToggleListener implements View.OnClickListener {
    public final int mode;
    public final NoteEditToolsView toolsView;
    public final View view;

    public TintToggleListener(NoteEditToolsView noteEditToolsView, View view, int mode) {
        this.mode = mode;
        this.toolsView = noteEditToolsView;
        this.view = view;
    }

    // Styles 1 and 3 carry the bold flag; mode 0 toggles it, other modes toggle the italic flag
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                NoteEditToolsView noteEditToolsView = this.toolsView;
                int style = noteEditToolsView.getSelectedFontStyle();
                // The tint is chosen from the style before the toggle: a style with bold set gets
                // the "off" colour, because bold is being turned off.
                this.view.setBackgroundTintList(ColorStateList.valueOf(noteEditToolsView.getContext().getResources().getColor((style == 1 || style == 3) ? R.color.font_style_toggle_off : R.color.font_style_toggle_on, null)));
                boolean isItalic = ExtensionsKt.includeItalic(style);
                // Example: style 3 with includeItalic true becomes 2, and style 0 with
                // includeItalic false becomes 1.
                noteEditToolsView.setSelectedFontStyle((style == 1 || style == 3) ? (isItalic ? 2 : 0) : (isItalic ? 3 : 1));
                // This runs after the new style is stored.
                noteEditToolsView.updateFontFace(false);
                return;
            default:
                NoteEditToolsView noteEditToolsView2 = this.toolsView;
                this.view.setBackgroundTintList(ColorStateList.valueOf(noteEditToolsView2.getContext().getResources().getColor(ExtensionsKt.includeItalic(noteEditToolsView2.getSelectedFontStyle()) ? R.color.font_style_toggle_off : R.color.font_style_toggle_on, null)));
                boolean isItalic2 = ExtensionsKt.includeItalic(noteEditToolsView2.getSelectedFontStyle());
                int style2 = noteEditToolsView2.getSelectedFontStyle();
                // Example: an italic style 3 becomes 1, and a non-italic style 0 becomes 2.
                noteEditToolsView2.setSelectedFontStyle(isItalic2 ? ((style2 == 1 || style2 == 3) ? 1 : 0) : ((style2 == 1 || style2 == 3) ? 3 : 2));
                noteEditToolsView2.updateFontFace(false);
                return;
        }
    }
}
