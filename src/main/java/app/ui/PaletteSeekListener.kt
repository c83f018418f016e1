package app.ui

import android.widget.SeekBar
import com.obbelix.widget.stickynotes.views.PickerViewColorPalette

/** Hue [SeekBar.OnSeekBarChangeListener]: on user changes sets the hue in the palette's HSV values,
 *  reports them and refreshes the gradients of the saturation and value bars. */
class PaletteSeekListener(
    val palette: PickerViewColorPalette, val onHueChange: (FloatArray) -> Unit,
    val saturationBar: SeekBar?, val valueBar: SeekBar?,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code reports false, so it never writes back into hsv.
        if (!fromUser) return
        val hsv = palette.hsv
        // Progress becomes the hue unscaled, unlike the saturation and value bars, which divide by
        // 100.
        hsv[0] = progress.toFloat()
        onHueChange(hsv)
        // Both bars must be non-null once the user drags, or this throws.
        palette.updateBarGradient(saturationBar!!, 1)
        palette.updateBarGradient(valueBar!!, 2)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
