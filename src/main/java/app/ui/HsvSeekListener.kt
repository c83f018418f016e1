package app.ui

import android.widget.SeekBar
import com.obbelix.widget.stickynotes.views.PickerViewColorPalette

/** Saturation/value [SeekBar.OnSeekBarChangeListener]. On user changes, [MODE_SATURATION] sets
 *  `hsv[1] = progress/100` and refreshes [bar] with gradient 2; any other [mode] sets `hsv[2] = progress/100`
 *  and refreshes [bar] with gradient 1. The new values are reported to [onHsvChange].
 *  Start/stop-tracking do nothing. */
class HsvSeekListener(
    val owner: PickerViewColorPalette, val onHsvChange: (FloatArray) -> Unit,
    val bar: SeekBar?, val mode: Int,
) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) { /* unused */ }

    override fun onStopTrackingTouch(seekBar: SeekBar) { /* unused */ }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only mode 0 is saturation; every other value, not just 1, edits the value component.
        when (mode) {
            MODE_SATURATION -> {
                if (fromUser) {
                    val hsv = owner.hsv
                    // Progress is scaled by 100, so a progress of 50 becomes 0.5.
                    hsv[1] = progress.toFloat() / 100
                    onHsvChange(hsv)
                    // bar must be non-null once the user drags, or this throws.
                    owner.updateBarGradient(bar!!, 2)
                }
            }
            else -> {
                if (fromUser) {
                    val hsv = owner.hsv
                    hsv[2] = progress.toFloat() / 100
                    onHsvChange(hsv)
                    owner.updateBarGradient(bar!!, 1)
                }
            }
        }
    }

    private companion object {
        private const val MODE_SATURATION: Int = 0
    }
}
