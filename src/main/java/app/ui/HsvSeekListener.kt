package app.ui

import android.widget.SeekBar
import com.obbelix.widget.stickynotes.views.PickerViewColorPalette

/** Saturation/value [SeekBar.OnSeekBarChangeListener]. On user changes, [MODE_SATURATION] sets
 *  `hsv[1] = p/100` and refreshes [bar] with gradient 2; any other [mode] sets `hsv[2] = p/100`
 *  and refreshes [bar] with gradient 1. The new values are reported to [onHsvChange].
 *  Start/stop-tracking do nothing. */
class HsvSeekListener(
    val owner: PickerViewColorPalette, val onHsvChange: (FloatArray) -> Unit,
    val bar: SeekBar?, val mode: Int,
) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) { /* unused */ }

    override fun onStopTrackingTouch(seekBar: SeekBar) { /* unused */ }

    override fun onProgressChanged(b: SeekBar, p: Int, uživatel: Boolean) {
        // Only mode 0 is saturation; every other value, not just 1, edits the value component.
        when (mode) {
            MODE_SATURATION -> {
                if (uživatel) {
                    val pal = owner.hsv
                    // Progress is scaled by 100, so a progress of 50 becomes 0.5.
                    pal[1] = p.toFloat() / 100
                    onHsvChange(pal)
                    // bar must be non-null once the user drags, or this throws.
                    owner.updateBarGradient(bar!!, 2)
                }
            }
            else -> {
                if (uživatel) {
                    val pal = owner.hsv
                    pal[2] = p.toFloat() / 100
                    onHsvChange(pal)
                    owner.updateBarGradient(bar!!, 1)
                }
            }
        }
    }

    private companion object {
        private const val MODE_SATURATION: Int = 0
    }
}
