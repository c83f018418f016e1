/*
 * Turns Realm change notifications on a WeeItem query into RecyclerView adapter updates for a
 * NotesFragment, and refreshes home-screen widgets for affected items. onChange branches on kind.
 * Kind 0 goes through applySearchChange, which only rebinds or forwards ranges. Every other kind
 * also builds the adapter on first delivery, closes the sync repository's replaced realm, may send
 * a sync request, and scrolls after a single insertion. Both paths end with
 * fragment.updateEmptyViews.
 */
package app.listeners

import androidx.recyclerview.widget.GridLayoutManager
import app.sync.NoteSyncRepository
import app.sync.SyncApi
import app.sync.SyncResponseHandler
import app.network.MultiCallback
import app.ui.ScrollRunnable
import android.view.View
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommonIfNeeded
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

/**
 * On INITIAL delivery, items (not the results argument) is bound as the adapter's data set, while
 * modified items are always read from results.
 */
class WeeItemChangeListener(
    val fragment: NotesFragment,
    val items: RealmResults<WeeItem>,
    val kind: Int,
) : OrderedRealmCollectionChangeListener<RealmResults<WeeItem>> {

    override fun onChange(results: RealmResults<WeeItem>, changeSet: OrderedCollectionChangeSet) {
        when (kind) {
            0 -> {
                applySearchChange(results, changeSet)
            }

            else -> {
                if (changeSet.state == OrderedCollectionChangeSet.State.INITIAL) {
                    // An INITIAL set carries no ranges, so a missing adapter is built from items
                    // and attached, and an existing one gets items plus a full refresh.
                    val adapter = fragment.adapter

                    if (adapter == null) {
                        fragment.setupAdapter(items)
                        fragment.setupLayoutManager(null)
                        fragment.recyclerView?.adapter = fragment.adapter

                        // Restore the scroll position saved by the activity ("position,offset")
                        if (fragment.isDragging) {
                            val activity = fragment.activity as? ActivityMain
                            // The saved entry is removed as it is read, so it is applied only
                            // once. For example, "12,-40" scrolls to position 12 with offset -40,
                            // and a missing entry falls back to 0,0.
                            val offsets = activity?.scrollPositions?.remove(fragment.weeItem)?.split(",")
                            val firstVisibleItem = offsets?.get(0)?.toInt() ?: 0
                            val offset = offsets?.get(1)?.toInt() ?: 0
                            (fragment.recyclerView?.layoutManager as? GridLayoutManager)?.let {
                                it.scrollToPositionWithOffset(firstVisibleItem, offset)
                            }
                        }
                    } else {
                        adapter.dataSet = items
                        fragment.adapter?.notifyDataSetChanged()
                    }

                    fragment.noteCountView?.visibility = View.GONE

                    // Release the sync repository's realm and run a pending resync
                    val repository = NoteSyncRepository.instance ?: NoteSyncRepository()
                    // An existing singleton is reused; otherwise a new repository is created and
                    // stored so later deliveries share it.
                    NoteSyncRepository.instance = repository
                    try {
                        // Any exception from closing is caught and dropped, so it cannot stop the
                        // rest of this handler.
                        repository.replacedRealm?.close()
                    } catch (e: Exception) {
                        e.message
                    }
                    // The flag is cleared before the request is enqueued, so a later INITIAL
                    // delivery does not send another one.
                    if (repository.localOnlyMode) {
                        repository.localOnlyMode = false
                        val request = SyncRequest()
                        val sessionId = repository.mongoUser.sessionId!!
                        val handler = SyncResponseHandler(repository, 1)
                        SyncApi.api.sendSyncRequest(sessionId, request).enqueue(MultiCallback(handler, 6))
                    }

                } else if (changeSet.state == OrderedCollectionChangeSet.State.UPDATE) { // Incremental update
                    val deletions = changeSet
                    val adapter = fragment.adapter

                    val deletionRanges = deletions.deletionRanges
                    // Deletion ranges use indices from before the change, so removing them last to
                    // first keeps earlier start indices valid. For example, with ranges (2,1) and
                    // (5,2), positions 5–6 are removed before 2.
                    for (i in deletionRanges.indices.reversed()) {
                        val range = deletionRanges[i]
                        adapter?.notifyItemRangeRemoved(range.startIndex, range.length)
                    }

                    // Insertions
                    val insertionRanges = deletions.insertionRanges
                    // Insertion ranges use new-collection indices and are applied after all
                    // removals.
                    insertionRanges.forEach {
                        adapter?.notifyItemRangeInserted(it.startIndex, it.length)
                    }

                    val currentItem = fragment.weeItem
                    if (currentItem != null) {
                        // Widgets for the fragment's own weeItem are refreshed only when rows were
                        // added or removed; modifications are handled per item below.
                        val hasChanges = insertionRanges.isNotEmpty() || deletionRanges.isNotEmpty()
                        if (hasChanges) {
                            fragment.context?.updateWidgetsCommonIfNeeded(currentItem)
                        }
                    }

                    // The list jumps only when exactly one range was inserted and isSelecting is
                    // set. Clearing the flag keeps the next update from scrolling again.
                    if (insertionRanges.size == 1 && fragment.isSelecting) {
                        fragment.isSelecting = false
                        fragment.recyclerView?.scrollToPosition(insertionRanges.first().startIndex)

                        if (fragment.isLoaded) {
                            fragment.isLoaded = false
                            // Clearing isLoaded makes the delayed ScrollRunnable post once, 500 ms
                            // later.
                            fragment.recyclerView?.postDelayed(
                                ScrollRunnable(insertionRanges, results, fragment, 8),
                                500
                            )
                        }
                    }

                    // Modifications
                    deletions.changeRanges.forEach {
                        adapter?.notifyItemRangeChanged(it.startIndex, it.length)
                    }

                    // Update Widgets for Content Changes
                    val modifiedIndices = deletions.changes
                    // changes holds new-collection indices, so results[index] is the item after
                    // modification.
                    modifiedIndices.forEach { index ->
                        val modifiedItem = results[index]
                        fragment.context?.updateWidgetsCommonIfNeeded(modifiedItem)
                    }
                }

                // Reached for every change-set state, including ones that skip both branches
                // above.
                fragment.updateEmptyViews()
            }
        }
    }

    /**
     * Mirrors the UPDATE range handling of onChange but never creates an adapter. If
     * fragment.adapter is null, every notify call is skipped.
     */
    private fun applySearchChange(results: RealmResults<WeeItem>, changeSet: OrderedCollectionChangeSet) {
        if (changeSet.state == OrderedCollectionChangeSet.State.INITIAL) {
            fragment.adapter?.dataSet = items
            fragment.adapter?.notifyDataSetChanged()
        } else if (changeSet.state == OrderedCollectionChangeSet.State.UPDATE) {
            // This set represents the changes in the items list
            val deletions = changeSet
            val adapter = fragment.adapter

            val deletionRanges = deletions.deletionRanges
            // Removed last to first for the same index-stability reason as in onChange.
            for (i in deletionRanges.indices.reversed()) {
                val range = deletionRanges[i]
                adapter?.notifyItemRangeRemoved(range.startIndex, range.length)
            }

            deletions.insertionRanges.forEach {
                adapter?.notifyItemRangeInserted(it.startIndex, it.length)
            }

            deletions.changeRanges.forEach {
                adapter?.notifyItemRangeChanged(it.startIndex, it.length)
            }

            // --- WIDGET UPDATE ---
            // Refresh widgets for modified items
            val modifiedIndices = deletions.changes
            // Unlike onChange, insertions and deletions trigger no refresh for the fragment's
            // weeItem; only modified items are checked.
            modifiedIndices.forEach { index ->
                val modifiedItem = results[index]
                fragment.context?.updateWidgetsCommonIfNeeded(modifiedItem)
            }
        }
        fragment.updateEmptyViews()
    }
}
