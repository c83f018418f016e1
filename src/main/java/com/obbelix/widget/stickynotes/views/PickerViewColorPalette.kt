/*
 * Drives an HSV colour picker made of hue, saturation and value seek bars and a row of swatch
 * images. setupPickers splits the starting colour into the shared hsv array and paints the bar
 * backgrounds. It then sets the bar positions, gives each bar a listener that receives this view
 * and the change callback, and tints the swatches from shared preferences. density must be read in
 * setupPickers before updateBarGradient uses it for corner radii. getCurrentColorHEXString reads
 * whatever hsv holds at the time.
 */
package com.obbelix.widget.stickynotes.views

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.utils.getHEXString
import com.obbelix.widget.stickynotes.utils.toColorStateList
import app.listeners.UploadOrSwatchClickListener
import app.ui.HsvSeekListener
import app.ui.PaletteSeekListener

class PickerViewColorPalette(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {
    /**
     * Hue in degrees from 0 to 360, then saturation and value from 0 to 1, as Color.colorToHSV
     * fills them.
     */
    var hsv: FloatArray = floatArrayOf(0f, 0f, 0f)
    /**
     * Stays 1 until setupPickers reads the display density, and at 1 the bar corners get a 7.5 px
     * radius.
     */
    var density: Float = 1f

    fun getCurrentColorHEXString() = Color.HSVToColor(hsv).getHEXString()

    fun setupPickers(
        color: Int,
        lastColorsKey: String,
        onColorChanged: (FloatArray) -> Unit
    ) {
        val barHue: SeekBar = findViewById(R.id.seekbar_hue)
        val barSaturation: SeekBar = findViewById(R.id.seekbar_saturation)
        val barValue: SeekBar = findViewById(R.id.seekbar_value)

        val metrics = resources.displayMetrics
        density = metrics.density

        hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)

        updateBarGradient(barSaturation, 1)
        // Saturation is mapped to a 0 to 100 progress, so 0.456 becomes 45.
        barSaturation.progress = (hsv[1] * 100).toInt()

        updateBarGradient(barValue, 2)
        barValue.progress = (hsv[2] * 100).toInt()
        // The 361 pixels hold hues 0 through 360 inclusive, and RGB_565 drops alpha, which these
        // fully opaque hues don't use.
        val bitmap = Bitmap.createBitmap(
            361,
            1,
            Bitmap.Config.RGB_565
        )

        // One pixel per hue degree, stretched as the hue bar's background
        for (i in 0..360) bitmap.setPixel(i, 0, Color.HSVToColor(floatArrayOf(i.toFloat(), 1f, 1f)))
        val huePickerRectDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
        // Rounds the hue strip's corners like the gradient bars
        val cornerRadius = 15 * metrics.density / 2
        // With density 2.0 this is 15 * 2 / 2 = 15 px, the same formula updateBarGradient uses.
        huePickerRectDrawable.cornerRadius = cornerRadius

        barHue.background = huePickerRectDrawable
        // The hue bar works in whole degrees, so 200.7 is truncated to 200.
        barHue.progress = hsv[0].toInt()

        // The hue listener is handed both other bars, while the saturation and value listeners
        // each get the other bar plus index 0 or 1.
        barHue.setOnSeekBarChangeListener(PaletteSeekListener(this, onColorChanged, barSaturation, barValue))
        barSaturation.setOnSeekBarChangeListener(HsvSeekListener(this, onColorChanged, barValue, 0))
        barValue.setOnSeekBarChangeListener(HsvSeekListener(this, onColorChanged, barSaturation, 1))

        loadSwatches(lastColorsKey, onColorChanged, barHue, barSaturation, barValue)
    }

    /**
     * Tints each child ImageView of the swatch layout with the matching hex entry stored under
     * key. The callback and bars are nullable so that a caller can refresh the tints alone,
     * because click listeners are set only when all four are given.
     */
    fun loadSwatches(
        key: String,
        onColorChanged: ((FloatArray) -> Unit)?,
        barHue: SeekBar?,
        barSaturation: SeekBar?,
        barValue: SeekBar?
    ) {
        val viewGroupSwatches = findViewById<LinearLayout>(R.id.layout_swatches)
        val prefs = context.getSharedPreferences("shared_defs_v6", Context.MODE_PRIVATE)
        val defaultSwatch = "#FFD200,#4EDBFE,#72FD72,#FE7EA5,#C1C1C1,#C07DFD"
        // The per-key default applies only when nothing is stored under key, and any unlisted key
        // falls back to defaultSwatch. limit = 0 keeps every comma-separated piece.
        val colors = prefs.getString(key, when (key) {
            "sd_last_colors" -> defaultSwatch
            "sd_last_colors_folder" -> {
                "#FEDF7A,#B0DCE8,#96E996,#F0A8BE,#A6A6A6,#CDB0E8"
            }
            "sd_last_colors_text" -> {
                "#000000,#0000B3,#00802B,#E60000,#FFBF00,#FFFFFF"
            }
            "sd_last_colors_app_bg" -> {
                "#CCCCCC,#FF9800,#88C440,#00BBD5,#9C1AB1,#777777"
            }
            "sd_last_colors_pen" -> {
                "#000000,#0000B3,#00802B,#E60000,#FFBF00,#FFFFFF"
            }
            else -> defaultSwatch
        })?.split(',', ignoreCase = false, limit = 0)

        // Child i takes entry i, since indexOfChild(swatch) returns i.
        for (i in 0 until viewGroupSwatches.childCount) {
            val swatch = viewGroupSwatches.getChildAt(i) ?: throw IndexOutOfBoundsException()
            val ivSwatch = swatch as ImageView
            val colorHex = colors?.get(viewGroupSwatches.indexOfChild(swatch))
            // The exact string "#FFFFFF" clears the tint so the image shows its own colours, and a
            // null entry also leaves no tint.
            if (colorHex != "#FFFFFF") ivSwatch.imageTintList = colorHex?.toColorStateList()
            else ivSwatch.imageTintList = null

            if (onColorChanged != null && barHue != null && barSaturation != null && barValue != null) {
                swatch.setOnClickListener(
                    UploadOrSwatchClickListener(
                        this,
                        barHue,
                        barSaturation,
                        barValue,
                        onColorChanged,
                        1
                    )
                )
            }
        }
    }

    /**
     * Paints bar with a left-to-right gradient over one HSV channel (1 for saturation, 2 for
     * value) from 0 to 1, keeping the other channels at the current colour. For hsv (120, 0.5,
     * 0.8) and channel 1 it runs from grey (120, 0, 0.8) to green (120, 1, 0.8).
     */
    fun updateBarGradient(bar: SeekBar, channel: Int) {
        val variantArray = FloatArray(3)
        // Round-tripping through an ARGB int normalises the channels, but grey or black comes back
        // with hue 0, so the next line restores the stored hue.
        Color.colorToHSV(Color.HSVToColor(hsv), variantArray)
        variantArray[0] = hsv[0]
        variantArray[channel] = 0f
        val from = Color.HSVToColor(variantArray)
        variantArray[channel] = 1f
        val to = Color.HSVToColor(variantArray)
        val gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(from, to))
        gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
        gradient.cornerRadius = 15 * density / 2
        bar.background = gradient
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
