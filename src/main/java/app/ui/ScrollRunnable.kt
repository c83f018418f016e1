/*
 * Runs one of two deferred UI steps chosen by kind: refreshing the scroll shadows of the editor's
 * text, or scrolling the notes list to newly inserted rows. Every kind other than 6 takes the list
 * path, so its arguments must be laid out that way.
 */
package app.ui

import android.view.View
import app.listeners.NotesFragment
import com.obbelix.widget.stickynotes.ActivityEdit
import io.realm.OrderedCollectionChangeSet

/**
 * A posted action; [kind] selects what [run] does with [first], [second] and [third].
 * Kind 6: [first] is the ActivityEdit, [second] and [third] the top and bottom shadows of its
 * text; each shadow shows only while the text can scroll towards it.
 * Kind 8: [first] holds the insertion ranges and [third] the NotesFragment; the list scrolls
 * smoothly to the start of the first inserted range, once its row has been laid out.
 */
class ScrollRunnable(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            6 -> {
                // Without a text view there is nothing to measure, so both shadows keep their
                // current state.
                val text = (first as ActivityEdit).noteEditText ?: return
                (second as View?)?.visibility = if (text.canScrollVertically(-1)) View.VISIBLE else View.INVISIBLE
                (third as View?)?.visibility = if (text.canScrollVertically(1)) View.VISIBLE else View.INVISIBLE
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val ranges = first as Array<OrderedCollectionChangeSet.Range>
                val fragment = third as NotesFragment
                // ranges must not be empty, because first() throws on an empty array; a fragment
                // with no list view skips the scroll.
                fragment.recyclerView?.smoothScrollToPosition(ranges.first().startIndex)
            }
        }
    }
}
