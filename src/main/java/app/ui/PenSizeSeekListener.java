/*
 * Forwards pen-size seek bar drags to the note edit tools view, which applies the size; besides
 * that view the listener keeps no state.
 */
package app.ui;

import android.widget.SeekBar;

import com.obbelix.widget.stickynotes.views.NoteEditToolsView;

public final class PenSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final NoteEditToolsView toolsView;

    public PenSizeSeekListener(NoteEditToolsView noteEditToolsView) {
        this.toolsView = noteEditToolsView;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags apply, so programmatic setProgress calls cause no feedback.
        if (fromUser) {
            // Progress is scaled by 4: progress 5 gives pen size 20.
            this.toolsView.setPenSize((float) progress * 4);
        }
    }

    /**
     * Start and stop need no action, since every progress step already sets the size.
     */
    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
