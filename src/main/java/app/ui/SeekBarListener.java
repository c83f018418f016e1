/*
 * Routes SeekBar progress changes that come from the user to one of three actions on the owning
 * layout. Mode 0 sets transparency and mode 1 sets rotation on a WrenchToolsView's CardView; any
 * other mode sets the text size of an EditText and its label in NoteEditToolsView.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obbelix.widget.stickynotes.views.NoteEditToolsView;
import com.obbelix.widget.stickynotes.views.WrenchToolsView;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final View view;
    /**
     * Its run-time type must match the mode: WrenchToolsView for modes 0 and 1, NoteEditToolsView
     * otherwise, or the casts below throw ClassCastException.
     */
    public final SlidingMenuLayout owner;

    public SeekBarListener(SlidingMenuLayout slidingMenuLayout, View view, int mode) {
        this.mode = mode;
        this.owner = slidingMenuLayout;
        this.view = view;
    }

    private final void resetAlpha(SeekBar seekBar) {
    }

    private final void resetBackground(SeekBar seekBar) {
    }

    private final void resetPadding(SeekBar seekBar) {
    }

    private final void resetSize(SeekBar seekBar) {
    }

    private final void resetTint(SeekBar seekBar) {
    }

    private final void resetVisibility(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                // Changes made through code, where fromUser is false, are ignored in every mode.
                if (fromUser) {
                    ((WrenchToolsView) this.owner).setTransparency(progress, (CardView) this.view, false);
                    return;
                }
                return;
            case 1:
                if (fromUser) {
                    ((WrenchToolsView) this.owner).setRotation(progress, (CardView) this.view, false);
                    return;
                }
                return;
            default:
                if (fromUser) {
                    // Progress is used directly as a size in sp. Example: progress 18 sets the
                    // text to 18sp and the label to "18".
                    float size = progress;
                    NoteEditToolsView noteEditToolsView = (NoteEditToolsView) this.owner;
                    TextView editText = (EditText) this.view;
                    // A null view skips the text resize but still updates the label.
                    if (editText != null) {
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                    TextView textSizeLabel = noteEditToolsView.getBtnTextSizeTextView();
                    if (textSizeLabel != null) {
                        textSizeLabel.setText(String.valueOf((int) size));
                    }
                    return;
                }
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
