/*
 * Builds the list of background options for an icon picker. The list starts with a color entry
 * carrying selectedColor, a texture entry and three texture styles. Style groups 1, 2 and 3 are
 * added only if their number is in the argument, and an eraser entry always comes last. If adapter
 * is set, it is told to redraw after the list is rebuilt.
 */
package com.obbelix.widget.stickynotes.views

import adapters.holders.DecorInfo
import adapters.holders.IconPickerAdapter
import android.content.Context
import com.obbelix.widget.stickynotes.R

/**
 * Background picker view.
 * Lists the color, texture and style options for sticky note backgrounds.
 */
class PickerViewBackground(
    context: Context,
    attrs: android.util.AttributeSet
) : androidx.constraintlayout.widget.ConstraintLayout(context, attrs) {

    /**
     * The list is refilled in place on each call and never replaced by a new object.
     */
    val styleItems = arrayListOf<DecorInfo>()
    var adapter: IconPickerAdapter? = null
    /**
     * Read only when setSelectedStyles builds the first entry, so a later change shows up only on
     * the next call.
     */
    var selectedColor = 0

    /** Fills the picker with the base options and the given style groups. */
    fun setSelectedStyles(selectedStyles: ArrayList<Int>) {
        // Clearing first stops repeated calls from piling up entries. For example, styles [1, 3]
        // give 5 base + 6 + 4 + 1 eraser = 16 items.
        styleItems.clear()

        // General Section - Color
        styleItems.addAll(listOf(
            DecorInfo(R.drawable.ic_picker_alpha, color = selectedColor),
            DecorInfo(R.drawable.ic_picker_texture, 1),

            // General Section - Textures
            DecorInfo(R.drawable.ic_pick_embossed, 40), // Style 40+ are textures
            DecorInfo(R.drawable.ic_pick_wood, 41),
            DecorInfo(R.drawable.ic_pick_wobble, 42)
        ))

        // Style group 1 (10+)
        if (selectedStyles.contains(1)) styleItems.addAll(listOf(
            DecorInfo(R.drawable.ic_pick_rainbow, 10),
            DecorInfo(R.drawable.ic_pick_foreground, 11),
            DecorInfo(R.drawable.ic_pick_eyes, 12),
            DecorInfo(R.drawable.ic_pick_disco, 13),
            DecorInfo(R.drawable.ic_pick_pixel, 14),
            DecorInfo(R.drawable.ic_pick_rainbow_waves, 15)
        ))
        // Style group 2 (20+)
        if (selectedStyles.contains(2)) styleItems.addAll(listOf(
            DecorInfo(R.drawable.pick_alpha, 20),
            DecorInfo(R.drawable.pick_alpha2, 21),
            DecorInfo(R.drawable.pick_alpha3, 22),
            DecorInfo(R.drawable.pick_beta, 23),
            DecorInfo(R.drawable.pick_beta2, 24),
            DecorInfo(R.drawable.pick_beta3, 25)
        ))
        // Style group 3 (30+)
        if (selectedStyles.contains(3)) styleItems.addAll(listOf(
            DecorInfo(R.drawable.pick_creature_1, 30),
            DecorInfo(R.drawable.pick_creature_2, 31),
            DecorInfo(R.drawable.pick_creature_3, 32),
            DecorInfo(R.drawable.pick_creature_4, 33)
        ))
        // Eraser
        styleItems.add(DecorInfo(R.drawable.ic_picker_eraser, -1, context.getColor(R.color.subtle_white)))
        // While adapter is null, the list changes without any redraw.
        adapter?.notifyDataSetChanged()
    }

}
