package app.listeners

import androidx.recyclerview.widget.GridLayoutManager
import app.changes.ChangeSet
import app.sync.NoteSyncRepository
import app.sync.SyncApi
import app.sync.SyncResponseHandler
import app.network.MultiCallback
import app.ui.ScrollRunnable
import app.widget.helpers.refreshWidgetsForItem
import android.view.View
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.data.models.SyncRequest
import com.obbelix.widget.stickynotes.data.models.WeeItem
import io.realm.Y_2
import io.realm.r_2
import io.realm.internal.OsCollectionChangeSet

class WeeItemChangeListener(
    val fragment: NotesFragment,
    val items: Y_2<WeeItem>,
    val kind: Int,
) : r_2<Y_2<WeeItem>> {

    override fun a(results: Y_2<WeeItem>, changeSet: ChangeSet) {
        when (kind) {
            // Kind 0 gets a reduced path with no adapter creation, no sync and no widget refresh
            // on insert or delete.
            0 -> {
                setupTrashChangeListener(results, changeSet)
            }

            else -> {
                if (changeSet.kind == 1) {
                    val adapter = fragment.adapter

                    if (adapter == null) {
                        fragment.setupAdapter(items)
                        fragment.setupLayoutManager(null)
                        fragment.recyclerView?.adapter = fragment.adapter

                        // Restore the scroll position saved by the activity ("position,offset")
                        if (fragment.isDragging) {
                            val activity = fragment.activity as? ActivityMain
                            // The saved entry is removed so the position is restored only once;
                            // with no entry both values fall back to 0.
                            val offsets = activity?.scrollPositions?.remove(fragment.weeItem)?.split(",")
                            val firstVisibleItem = offsets?.get(0)?.toInt() ?: 0
                            val offset = offsets?.get(1)?.toInt() ?: 0
                            (fragment.recyclerView?.layoutManager as? GridLayoutManager)?.let {
                                it.x = firstVisibleItem
                                it.y = offset
                                it.z?.f = -1
                                it.l0()
                            }
                        }
                    } else {
                        adapter.items = items
                        fragment.adapter?.d()
                    }

                    fragment.loadingView?.visibility = View.GONE

                    // Release the sync repository's realm and run a pending resync
                    val repository = NoteSyncRepository.instance ?: NoteSyncRepository()
                    // The repository is created on first use and kept as the shared instance, so
                    // later calls reuse it.
                    NoteSyncRepository.instance = repository
                    // A failed close is swallowed so the pending-resync check below still runs.
                    try {
                        repository.realm?.close()
                    } catch (e: Exception) {
                        e.message
                    }
                    if (repository.needsResync) {
                        // The flag is cleared before the request is sent, so a repeated full
                        // change does not start a second sync.
                        repository.needsResync = false
                        val request = SyncRequest()
                        // A pending resync requires a session id; a null id throws here.
                        val sessionId = repository.user.sessionId!!
                        val handler = SyncResponseHandler(repository, 1)
                        SyncApi.service.sync(sessionId, request).enqueue(MultiCallback(handler, 6))
                    }

                } else if (changeSet.kind == 2) { // Incremental update
                    val deletions = changeSet.changeSet as OsCollectionChangeSet
                    val adapter = fragment.adapter

                    val deletionRanges = deletions.b()
                    // Deletion ranges are applied from last to first, so removing one range never
                    // shifts the start index of a range still waiting to be applied.
                    for (i in deletionRanges.indices.reversed()) {
                        val range = deletionRanges[i]
                        adapter?.a_3?.e(range.a, range.b)
                    }

                    // Insertions
                    val insertionRanges = deletions.c()
                    insertionRanges.forEach {
                        adapter?.a_3?.d(it.a, it.b)
                    }

                    val currentItem = fragment.weeItem
                    if (currentItem != null) {
                        val hasChanges = insertionRanges.isNotEmpty() || deletionRanges.isNotEmpty()
                        if (hasChanges) {
                            fragment.context?.let { refreshWidgetsForItem(it, currentItem) }
                        }
                    }

                    // This only runs when exactly one range was inserted while selecting, and the
                    // flag is reset so it runs once.
                    if (insertionRanges.size == 1 && fragment.isSelecting) {
                        fragment.isSelecting = false
                        fragment.recyclerView?.a0(insertionRanges.first().a)

                        if (fragment.isLoaded) {
                            fragment.isLoaded = false
                            // The 500 ms delay runs this after the row just scrolled to has been
                            // laid out.
                            fragment.recyclerView?.postDelayed(
                                ScrollRunnable(insertionRanges, results, fragment, 8),
                                500
                            )
                        }
                    }

                    // Modifications
                    deletions.e().forEach {
                        adapter?.a_3?.c(it.a, it.b)
                    }

                    // Update Widgets for Content Changes
                    val modifiedIndices = deletions.f()
                    modifiedIndices.forEach { index ->
                        val modifiedItem = results[index]
                        fragment.context?.let { refreshWidgetsForItem(it, modifiedItem) }
                    }
                }

                // This runs for every change kind, including kinds that skip both branches above.
                fragment.updateEmptyViews()
            }
        }
    }

    private fun setupTrashChangeListener(results: Y_2<WeeItem>, changeSet: ChangeSet) {
        if (changeSet.kind == 1) {
            // If no adapter exists yet, a full change does nothing here except update the empty
            // views.
            fragment.adapter?.items = items
            fragment.adapter?.d()
        } else if (changeSet.kind == 2) {
            // This set represents the changes in the items list
            val deletions = changeSet.changeSet as OsCollectionChangeSet
            val adapter = fragment.adapter

            val deletionRanges = deletions.b()
            for (i in deletionRanges.indices.reversed()) {
                val range = deletionRanges[i]
                adapter?.a_3?.e(range.a, range.b)
            }

            deletions.c().forEach {
                adapter?.a_3?.d(it.a, it.b)
            }

            deletions.e().forEach {
                adapter?.a_3?.c(it.a, it.b)
            }

            // --- WIDGET UPDATE ---
            // Refresh widgets for modified items
            val modifiedIndices = deletions.f()
            modifiedIndices.forEach { index ->
                val modifiedItem = results[index]
                fragment.context?.let { refreshWidgetsForItem(it, modifiedItem) }
            }
        }
        fragment.updateEmptyViews()
    }
}
