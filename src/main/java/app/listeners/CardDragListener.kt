/*
 * Handles drags over a card used as a drop target. At drag start it accepts only clips labelled
 * "weenote", then switches the card's background tint between normalTint and hoverTint as the drag
 * enters and leaves. On drop it takes the dragged item from the current fragment's adapter.
 * Depending on kind, it either duplicates the item with its children in one local Realm
 * transaction or passes it to the Realm manager for deletion.
 */
package app.listeners

import android.content.res.ColorStateList
import android.view.DragEvent
import android.view.View
import androidx.cardview.widget.CardView
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.ActivityMain

// kind 0 copies the dropped note, any other kind deletes it.
class CardDragListener(private val normalTint: ColorStateList, private val hoverTint: ColorStateList, private val activityMain: ActivityMain, private val kind: Int) : View.OnDragListener {
    override fun onDrag(view: View?, event: DragEvent): Boolean {
        when (kind) {
            0 -> {
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> {
                        val label = event.clipDescription?.label
                        // Returning false here tells Android this card wants no more events for
                        // the drag, so the tint casts and drop handling below only run for
                        // "weenote" drags.
                        if (label != "weenote") return false
                        (view as CardView).backgroundTintList = normalTint
                    }
                    DragEvent.ACTION_DRAG_ENTERED -> (view as CardView).backgroundTintList = hoverTint
                    DragEvent.ACTION_DRAG_EXITED -> (view as CardView).backgroundTintList = normalTint
                    DragEvent.ACTION_DROP -> {
                        // With no current fragment there is nothing to copy, but true still
                        // reports the drop as consumed.
                        val frag = activityMain.getCurrentFragment() ?: return true
                        val dragged = frag.adapter?.getDragItem()
                        // isSelecting is set before the null checks, so it turns on even when no
                        // item is being dragged.
                        frag.isSelecting = true
                        val main = frag.activity as? ActivityMain
                        if (main != null) {
                            val repo = main.getRealmManager()
                            if (dragged != null) {
                                // The copy is built before the transaction opens. copyChildren and
                                // the insert into the container run inside it, so the children and
                                // the folder membership are committed together.
                                val dup = NoteSyncRepository.copyItem(dragged, dragged.userId, true)
                                repo.getLocalRealm()?.beginTransaction()
                                NoteSyncRepository.copyChildren(dragged, dup, repo.getLocalRealm(), true)
                                // A copy made inside a folder joins the folder's contents.
                                dup.container?.contents?.add(dup)
                                repo.getLocalRealm()?.commitTransaction()
                            }
                        }
                    }
                }
                // Every event except a rejected start is reported as handled.
                return true
            }
            else -> {
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> {
                        val label = event.clipDescription?.label
                        if (label != "weenote") return false
                        (view as CardView).backgroundTintList = normalTint
                    }
                    DragEvent.ACTION_DRAG_ENTERED -> (view as CardView).backgroundTintList = hoverTint
                    DragEvent.ACTION_DRAG_EXITED -> (view as CardView).backgroundTintList = normalTint
                    DragEvent.ACTION_DROP -> {
                        val frag = activityMain.getCurrentFragment() ?: return true
                        val item = frag.adapter?.getDragItem()
                        val main = frag.activity as? ActivityMain
                        if (main != null) {
                            // deleteItem gets the fragment's context together with the dragged
                            // item.
                            main.getRealmManager().deleteItem(frag.requireContext(), item)
                        }
                    }
                }
                return true
            }
        }
    }
}
