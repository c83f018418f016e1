/*
 * Rebuilds the decor picker's item list from the chosen style numbers, always in one order. Seven
 * base entries come first, then a group for each of styles 1, 2, 3 and 5 found in selectedStyles,
 * then a final entry numbered -1. items is cleared and refilled in place, so anyone holding that
 * list reference sees the new contents, and adapter, when set, is told the whole data set changed.
 * The numbers passed to DecorInfo are grouped by tens: 10s for style 1, 20s for style 2, 30s for
 * style 3, 40s among the base entries and 50s for style 5.
 */
package com.obbelix.widget.stickynotes.views

import adapters.holders.DecorInfo
import adapters.holders.IconPickerAdapter
import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.obbelix.widget.stickynotes.R

class PickerViewHolder(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    /**
     * Assigned from outside, and while it is null populateItems still fills items but notifies
     * nothing.
     */
    var adapter: IconPickerAdapter? = null
    /**
     * Declared val, so the same list instance is kept across every call.
     */
    val items: ArrayList<DecorInfo> = ArrayList()

    /**
     * An empty selectedStyles gives 8 entries, [1, 3] gives 7 + 4 + 6 + 1 = 18, and all four
     * styles give 28. Repeated numbers, or others such as 4, add nothing more, because each group
     * is checked once with contains.
     */
    fun populateItems(selectedStyles: ArrayList<Int>) {
        // Clearing first keeps repeated calls from stacking entries on top of the previous list.
        items.clear()

        // Base entries are always offered; the others follow the selected styles
        items.addAll(listOf(
            DecorInfo(
                R.drawable.ic_frame_icon_fam_none,
                color = context.getColor(R.color.colorAccent)
            ),
            DecorInfo(
                R.drawable.ic_preview_notes,
                1
            ),
            DecorInfo(
                R.drawable.ic_preview_scraps,
                2
            ),
            DecorInfo(
                R.drawable.ic_icon_date_1,
                40
            ),
            DecorInfo(
                R.drawable.ic_icon_date_2,
                41
            ),
            DecorInfo(
                R.drawable.ic_icon_date_3,
                42
            ),
            DecorInfo(
                R.drawable.ic_icon_date_4,
                43
            )
        ))

        // Style 1 adds four entries numbered 10 to 13.
        if (selectedStyles.contains(1)) {
            items.addAll(
                listOf(
                    DecorInfo(
                        R.drawable.ic_preview_iphone_days,
                        10
                    ),
                    DecorInfo(
                        R.drawable.ic_preview_iphone_emojis,
                        11
                    ),
                    DecorInfo(
                        R.drawable.ic_preview_iphone_colors,
                        12
                    ),
                    DecorInfo(
                        R.drawable.ic_icon_iphone_time,
                        13
                    )
                )
            )
        }

        // Style 2 adds four entries numbered 20 to 23.
        if (selectedStyles.contains(2)) {
            items.addAll(
                listOf(
                    DecorInfo(
                        R.drawable.ic_preview_android_12,
                        20
                    ),
                    DecorInfo(
                        R.drawable.ic_preview_android_blocks,
                        21
                    ),
                    DecorInfo(
                        R.drawable.ic_preview_android_rounds,
                        22
                    ),
                    DecorInfo(
                        R.drawable.ic_preview_note_cubes,
                        23
                    )
                )
            )
        }

        // Style 3 adds six entries numbered 30 to 35.
        if (selectedStyles.contains(3)) {
            items.addAll(
                listOf(
                    DecorInfo(
                        R.drawable.ic_date_badge_1,
                        30
                    ),
                    DecorInfo(
                        R.drawable.ic_date_badge_2,
                        31
                    ),
                    DecorInfo(
                        R.drawable.ic_date_badge_3,
                        32
                    ),
                    DecorInfo(
                        R.drawable.ic_date_badge_4,
                        33
                    ),
                    DecorInfo(
                        R.drawable.ic_date_badge_5,
                        34
                    ),
                    DecorInfo(
                        R.drawable.ic_date_badge_6,
                        35
                    )
                )
            )
        }

        // Style 5 adds six entries numbered 50 to 55.
        if (selectedStyles.contains(5)) {
            items.addAll(
                listOf(
                    DecorInfo(
                        R.drawable.ic_minimal_note_1,
                        50
                    ),
                    DecorInfo(
                        R.drawable.ic_minimal_note_2,
                        51
                    ),
                    DecorInfo(
                        R.drawable.ic_minimal_note_3,
                        52
                    ),
                    DecorInfo(
                        R.drawable.ic_minimal_note_4,
                        53
                    ),
                    DecorInfo(
                        R.drawable.ic_minimal_note_5,
                        54
                    ),
                    DecorInfo(
                        R.drawable.ic_minimal_note_6,
                        55
                    )
                )
            )
        }

        // Added after every style group, so it is always the last item whatever styles are chosen.
        // Like the first base entry, it carries the accent colour.
        items.add(DecorInfo(R.drawable.ic_decor_icon_none, -1, context.getColor(R.color.colorAccent)))

        // A full-change notification fits because the list was rebuilt wholesale, and a null
        // adapter skips it.
        adapter?.notifyDataSetChanged()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

}
