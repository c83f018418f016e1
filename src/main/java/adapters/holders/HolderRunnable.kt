/*
 * Limits a holder's title to the whole lines that fit its measured height, so the text is cut at a
 * line boundary. It has to run after layout, through post. The height is divided by lineHeight
 * with integer division, so 230 px at 50 px gives 4.
 */
package adapters.holders

/**
 * Posted from a holder's bind once the title is laid out: fits the title's maxLines to its height
 * (200 px / 50 px line height gives 4 lines; 0 before layout is skipped). The kind picks the holder:
 * 14 NoteHolder, 15 NoteLayoutHolder, 16 NoteImageHolder.
 */
class HolderRunnable(private val holder: Any, private val kind: Int) : Runnable {
    override fun run() {
        val title = when (kind) {
            14 -> (holder as NoteHolder).titleText
            15 -> (holder as NoteLayoutHolder).titleText
            else -> (holder as NoteImageHolder).title
        }
        val maxLines = title.height / title.lineHeight
        if (maxLines > 0) title.maxLines = maxLines
    }
}
