/*
 * Shows a grid of `WeeItem` Realm results in a RecyclerView and picks the data source from
 * `contentType`: 1 is trash, 2 is reminders, 3 is search, and any other value lists a folder's
 * children or the root items. `onViewCreated` binds the views, sizes the grid, then calls one
 * loader. Each loader builds an `AdapterCommon` before `setLayoutManager`, because the span lookup
 * reads the adapter. `loadData` and `loadSearchResults` attach Realm change listeners that turn
 * change sets into adapter notifications and widget refreshes. Edge drop areas auto-scroll the
 * list while a "weenote" drag hovers over them, using the shared `autoScroll` state.
 */
package com.obbelix.widget.stickynotes

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.adapters.AdapterCommon
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.getContrastColor
import com.obbelix.widget.stickynotes.utils.getScreenShot
import com.obbelix.widget.stickynotes.utils.isLight
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import com.obbelix.widget.stickynotes.utils.updateWidgetsCommonIfNeeded
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults

class MainFragment: Fragment() {
    var rvMain: RecyclerView? = null
    var vDropAreaLeft: View? = null
    var vDropAreaRight: View? = null
    var vDropAreaTop: View? = null
    var vDropAreaBottom: View? = null

    var vEmpty: View? = null
    var vLoading: View? = null

    /**
     * When non-null, the default content type lists this folder's children, and the folder is also
     * the key used to look up its saved scroll position.
     */
    var folder: WeeItem? = null
    /**
     * 1 selects trash, 2 reminders and 3 search; any other value lists the folder's children or
     * the root items.
     */
    var contentType: Int = 0
    var restoreScrollPosition: Boolean = false
    /**
     * Together with `openInserted`, this is a one-shot flag that the next Realm update with
     * exactly one insertion range consumes and clears.
     */
    var scrollToInserted = false
    var openInserted = false

    var adapter: AdapterCommon? = null

    /**
     * Stays -1 until `applyGridSize` runs; `setLayoutManager` uses it both as the span count and
     * as the span size of a full-width folder.
     */
    private var gridSpans = -1

    private var autoScrollListener: View.OnDragListener? = null
    private var autoScroll: AutoScroll = AutoScroll()

    /**
     * `dir` is -1 or 1 and is multiplied by 150 px per scroll step, so left and up share -1 while
     * right and down share 1; the axis comes from the adapter's scroll direction. `stop` is read
     * by the delayed repeat in `handleAutoScrollChange`.
     */
    private class AutoScroll(
            var dir: Int = 0,
            private var stop: Boolean = false,
    ) {
        fun getStop() = stop

        fun stop() {
            stop = true
        }

        fun startLeft() {
            dir = -1
            stop = false
        }

        fun startRight() {
            dir = 1
            stop = false
        }

        fun startUp() {
            dir = -1
            stop = false
        }

        fun startDown() {
            dir = 1
            stop = false
        }
    }

    /**
     * Holds the results that currently carry this fragment's change listener; `loadData` and
     * `loadSearchResults` remove that listener before replacing them.
     */
    var weeItems: RealmResults<WeeItem>? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_main, container, false)

        rvMain = view.findViewById(R.id.rvMain)

        vDropAreaLeft = view.findViewById(R.id.vDropAreaLeft)
        vDropAreaRight = view.findViewById(R.id.vDropAreaRight)
        vDropAreaTop = view.findViewById(R.id.vDropAreaTop)
        vDropAreaBottom = view.findViewById(R.id.vDropAreaBottom)

        vEmpty = view.findViewById(R.id.emptyView)
        vLoading = view.findViewById(R.id.loadingView)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activityMain = activity as? ActivityMain

        val realmManager = activityMain?.realmManager
        // "#777777" is the fallback background when the fragment has no `ActivityMain`.
        val backgroundColor = activityMain?.appBGColor?.parseToColorInt("#777777") ?: Color.parseColor("#777777")

        handleBackgroundColorUpdated(backgroundColor)
        vLoading?.findViewById<TextView>(R.id.tvNoItems)?.apply {
            text = getString(R.string.loading)
            setTextColor(getContrastColor(backgroundColor))
        }
        vEmpty?.findViewById<TextView>(R.id.tvNoItems)?.apply {
            setTextColor(getContrastColor(backgroundColor))
        }

        // A missing activity falls back to index 1, which `applyGridSize` treats as medium ("M").
        val gridSizeIndex = activityMain?.gridSize ?: 1
        val layoutDirection = activityMain?.layoutDirection ?: View.LAYOUT_DIRECTION_LTR
        // A view made again (back stack return) takes the adapter the fragment still holds.
        applyGridSize(gridSizeIndex, layoutDirection, adapter != null)
        if (adapter != null) rvMain?.adapter = adapter

        when (contentType) {
            1 -> {
                loadTrash(activityMain?.trashItems)
            }
            2 -> {
                loadReminders(activityMain?.reminderItems)
            }
            3 -> {
                // Search starts from the results for an empty query, and then the activity is
                // asked to listen for the query.
                initEmptyResults(realmManager?.getSearchItems("")).also {
                    activityMain?.listenForSearchQuery()
                }
            }
            else -> {
                // A folder always reloads its children, while the root loads only when no results
                // are held yet.
                if (folder != null) {
                    loadData(realmManager?.getItemsFrom(folder?._id, activityMain?.sortOption ?: 0))
                } else if (weeItems == null) {
                    loadData(realmManager?.getRootItems(activityMain?.sortOption ?: 0))
                }
            }
        }

        setDragListeners(layoutDirection)
    }

    /**
     * Maps the index 1, 2 or 3 to M, L or XL, and any other index to S, reading the `_h` span
     * resource for LTR (horizontal scrolling) and `_v` otherwise. For example, index 2 with a
     * non-LTR direction gives `span_count_large_v` and the letter "L".
     */
    fun applyGridSize(gridSizeIndex: Int, layoutDirection: Int, setLayoutManager: Boolean) {

        var selected = "S"
        when (gridSizeIndex) {
            1 -> {
                gridSpans = when (layoutDirection) {
                    View.LAYOUT_DIRECTION_LTR -> resources.getInteger(R.integer.span_count_medium_h)
                    else -> resources.getInteger(R.integer.span_count_medium_v)
                }
                selected = "M"
            }
            2 -> {
                gridSpans = when (layoutDirection) {
                    View.LAYOUT_DIRECTION_LTR -> resources.getInteger(R.integer.span_count_large_h)
                    else -> resources.getInteger(R.integer.span_count_large_v)
                }
                selected = "L"
            }
            3 -> {
                gridSpans = when(layoutDirection) {
                    View.LAYOUT_DIRECTION_LTR -> resources.getInteger(R.integer.span_count_xlarge_h)
                    else -> resources.getInteger(R.integer.span_count_xlarge_v)
                }
                selected = "XL"
            }
            else -> {
                gridSpans = when(layoutDirection) {
                    View.LAYOUT_DIRECTION_LTR -> resources.getInteger(R.integer.span_count_small_h)
                    else -> resources.getInteger(R.integer.span_count_small_v)
                }
            }
        }

        (activity as? ActivityMain)?.setGridSizeLetter(selected)

        // The first view passes false because there is no adapter yet, and the span lookup
        // dereferences it. The loaders build the layout manager after creating the adapter.
        if (setLayoutManager) setLayoutManager(layoutDirection)
    }

    /**
     * Chooses black or white text from `isLight`, whereas `onViewCreated` colours the same text
     * with `getContrastColor`.
     */
    fun handleBackgroundColorUpdated(col: Int) {
        rvMain?.setBackgroundColor(col)
        view?.findViewById<View>(R.id.emptyView)
                ?.findViewById<TextView>(R.id.tvNoItems)
                ?.setTextColor(if (col.isLight()) Color.BLACK else Color.WHITE)
    }

    /**
     * Builds the listener once and reuses it. LTR attaches it to the left and right areas, and any
     * other direction to the top and bottom, detaching the other pair so that only the areas along
     * the scroll axis react.
     */
    private fun setDragListeners(direction: Int) {
        if (autoScrollListener == null) {
            autoScrollListener = View.OnDragListener { view, dragEvent ->
                when (dragEvent.action) {
                    DragEvent.ACTION_DRAG_STARTED -> {
                        // Returning false here means the area gets no further events for this
                        // drag, so only clips labelled "weenote" can trigger auto-scroll.
                        if (dragEvent.clipDescription?.label != "weenote") return@OnDragListener false
                    }
                    DragEvent.ACTION_DROP,
                    DragEvent.ACTION_DRAG_ENDED -> {
                        // Both a drop and the end of a drag stop scrolling and clear the adapter's
                        // drag item, so an item dropped inside an edge area is cleared as well.
                        handleDragEnd()
                    }
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        when (view) {
                            vDropAreaLeft -> autoScroll.startLeft()
                            vDropAreaRight -> autoScroll.startRight()
                            vDropAreaTop -> autoScroll.startUp()
                            vDropAreaBottom -> autoScroll.startDown()
                        }
                        handleAutoScrollChange()
                    }
                    // Leaving the area only sets the stop flag; the repeat scheduled in
                    // `handleAutoScrollChange` sees it and ends.
                    DragEvent.ACTION_DRAG_EXITED -> autoScroll.stop()
                }
                true
            }
        }

        if (direction == View.LAYOUT_DIRECTION_LTR) {
            vDropAreaLeft?.setOnDragListener(autoScrollListener)
            vDropAreaRight?.setOnDragListener(autoScrollListener)

            vDropAreaTop?.setOnDragListener(null)
            vDropAreaBottom?.setOnDragListener(null)
        } else {
            vDropAreaLeft?.setOnDragListener(null)
            vDropAreaRight?.setOnDragListener(null)

            vDropAreaTop?.setOnDragListener(autoScrollListener)
            vDropAreaBottom?.setOnDragListener(autoScrollListener)
        }
    }

    private fun handleDragEnd() {
        autoScroll.stop()
        adapter?.clearDragItem()
    }

    /**
     * Scrolls 150 px along the adapter's axis, then checks again after 100 ms and repeats. For
     * example, entering the right area gives dir 1 and `smoothScrollBy(150, 0)`, and this repeats
     * every 100 ms until the drag exits or the list can no longer scroll right.
     */
    private fun handleAutoScrollChange() {
        val isHorizontalScroll = adapter?.scrollDirection == View.LAYOUT_DIRECTION_LTR
        val xChange = if (isHorizontalScroll) (autoScroll.dir * 150) else 0
        val yChange = if (isHorizontalScroll) 0 else (autoScroll.dir * 150)

        rvMain?.smoothScrollBy(xChange, yChange)
        // Keep scrolling while the drag stays in the drop area and the list can still move
        rvMain?.postDelayed({
            // The axis is read again inside the delayed block, so a direction change during the
            // drag is taken into account.
            val isHorizontalScroll = adapter?.scrollDirection == View.LAYOUT_DIRECTION_LTR
            val scrollingPossible = if (isHorizontalScroll)
                rvMain?.canScrollHorizontally(autoScroll.dir) == true
            else
                rvMain?.canScrollVertically(autoScroll.dir) == true
            if (scrollingPossible && !autoScroll.getStop()) {
                handleAutoScrollChange()
            }
        }, 100)
    }

    override fun onDestroy() {
        // Only the default and search content types are cleaned up here; these are the types that
        // reach `loadData` or the search listener from `onViewCreated`.
        if (contentType == 0 || contentType == 3) weeItems?.removeAllChangeListeners()
        super.onDestroy()
    }

    fun setSelectionMode(value: Boolean, initItem: WeeItem? = null) {
        adapter?.setSelectionMode(value, initItem)
    }

    fun getSelectionMode(): Boolean {
        return adapter?.isSelectionMode ?: false
    }

    fun getSelectedItems(): Set<WeeItem>? {
        return adapter?.selectedItems
    }

    /**
     * Captures a bitmap of each selected item's on-screen view, hiding the `ivCheckSelected` mark
     * while the capture runs and showing it again afterwards. Items whose view holders are not
     * bound add no bitmap.
     */
    fun getSelectedScreenshots(): List<Bitmap> {
        val bitmaps = mutableListOf<Bitmap>()
        getSelectedItems()?.forEach {
            val position = adapter?.dataSet?.indexOf(it) ?: -1
            var selectedView: View? = null
            var rootView: View? = null
            // An item missing from the top-level data set is looked for inside its container
            // folder's nested `rvFolderContents` list.
            if (position == -1) {
                val folderIndex = adapter?.dataSet?.indexOf(it.container) ?: -1
                val fRootView = rvMain
                        ?.findViewHolderForAdapterPosition(folderIndex)
                        ?.itemView
                val folderRecyclerView = fRootView?.findViewById<RecyclerView>(R.id.rvFolderContents)
                val indexInFolder = (folderRecyclerView?.adapter as? AdapterCommon)?.dataSet?.indexOf(it) ?: -1
                rootView = folderRecyclerView
                        ?.findViewHolderForAdapterPosition(indexInFolder)
                        ?.itemView
            } else {
                rootView = rvMain
                        ?.findViewHolderForAdapterPosition(position)
                        ?.itemView
            }

            if (rootView != null)
                selectedView = rootView.findViewById(R.id.ivCheckSelected)

            selectedView?.alpha = 0f
            if (rootView != null) {
                rootView.getScreenShot(true) {
                    if (it != null) bitmaps.add(it)
                }
            }
            selectedView?.alpha = 1f
        }

        return bitmaps
    }

    /**
     * Acts on whichever item the adapter currently holds as the drag item, which `handleDragEnd`
     * clears.
     */
    fun handleDropActionDelete() {
        val dragItem = adapter?.dragItem
        (activity as? ActivityMain)?.realmManager?.moveToTrash(requireContext(), dragItem)
    }

    fun handleDropActionCopy() {
        val dragItem = adapter?.dragItem
        // The flag is set before the insert so that the Realm update it causes scrolls to the new
        // copy.
        scrollToInserted = true
        (activity as? ActivityMain)?.realmManager?.insertCopyToRealm(dragItem)
    }

    fun getItems() = adapter?.dataSet

    fun selectAll() {
        adapter?.selectAll()
    }

    fun deselectAll() {
        adapter?.deselectAll()
    }

    /**
     * LTR gives a horizontal grid and any other direction a vertical one; a null argument falls
     * back to the activity's direction, then to LTR.
     */
    private fun setLayoutManager(layoutDirection: Int? = null) {
        val activityMain = activity as? ActivityMain

        val gridManager = GridLayoutManager(
                context,
                gridSpans,
                when (layoutDirection ?: activityMain?.layoutDirection ?: View.LAYOUT_DIRECTION_LTR) {
                    View.LAYOUT_DIRECTION_LTR -> RecyclerView.HORIZONTAL
                    else -> RecyclerView.VERTICAL },
                false
        )

        gridManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val item = adapter!!.dataSet[position]
                // An unlocked folder (no password) takes the whole cross axis while contents are
                // shown. For example, with `gridSpans` 3 such a folder spans 3, and every other
                // item spans 1.
                return if (item?.isFolder == true && item.password == null && adapter?.showContents == true)
                    gridSpans
                else
                    1
            }
        }

        rvMain?.layoutManager = gridManager
    }

    private fun initEmptyResults(data: RealmResults<WeeItem>?) {
        if (data == null) return
        initAdapter(data)
        setLayoutManager()
        // Search, reminder and trash lists never show folder contents inline.
        adapter?.showContents = false
        rvMain?.adapter = adapter
    }

    fun loadSearchResults(data: RealmResults<WeeItem>?) {
        if (data == null) return
        // Detaches the previous results, delivered or not, so only `data` drives the adapter from
        // now on.
        weeItems?.removeAllChangeListeners()
        weeItems = data
        // On INITIAL the adapter is pointed at the new results. On UPDATE deletions are applied
        // first, then insertions, then changes, and a widget refresh is requested for each changed
        // index.
        data.addChangeListener { collection, changeSet ->
            if (changeSet.state == OrderedCollectionChangeSet.State.INITIAL) {
                adapter?.setDataSet(data)
                adapter?.notifyDataSetChanged()
            }
            else if (changeSet.state == OrderedCollectionChangeSet.State.UPDATE) {
                val deletions = changeSet.deletionRanges
                // Removing the highest ranges first keeps lower indices valid. For example, with
                // deletions [1..2] and [5], position 5 is removed before positions 1–2.
                for (range in deletions.reversed()) {
                    adapter?.notifyItemRangeRemoved(range.startIndex, range.length)
                }
                val insertions = changeSet.insertionRanges
                for (range in insertions) {
                    adapter?.notifyItemRangeInserted(range.startIndex, range.length)
                }
                val changes = changeSet.changeRanges
                for (range in changes) {
                    adapter?.notifyItemRangeChanged(range.startIndex, range.length)
                }
                for (i in changeSet.changes) context?.updateWidgetsCommonIfNeeded(collection[i])
            }
            updateEmptyView()
        }
    }

    private fun loadReminders(data: RealmResults<WeeItem>?) {
        if (data == null) return
        initAdapter(data)
        setLayoutManager()
        adapter?.showContents = false
        rvMain?.adapter = adapter
    }

    private fun loadTrash(data: RealmResults<WeeItem>?) {
        if (data == null) return
        // Trash shows the auto-delete notice and switches the activity into selection mode as soon
        // as it loads.
        view?.findViewById<View>(R.id.tvAutoDelete)?.isVisible = true
        initAdapter(data)
        setLayoutManager()
        adapter?.showContents = false
        rvMain?.adapter = adapter
        (activity as? ActivityMain)?.setSelectionMode(true)
    }

    private fun initAdapter(data: RealmResults<WeeItem>?) {
        // Keeps `weeItems` pointing at the results the adapter shows; the change listener on the
        // previous results is not removed here.
        if (weeItems != data) weeItems = data

        val activityMain = activity as? ActivityMain
        adapter = AdapterCommon(
                data,
                activityMain?.layoutDirection ?: View.LAYOUT_DIRECTION_LTR,
                activityMain?.areFolderContentsShown() ?: false,
                requireContext(),
                contentType,
                onClick = { item, view ->
                    activityMain?.itemDidPress(item, view)
                },
                customDragEnabledSingleton = mutableListOf(activityMain?.sortOption == 0)
        )
        updateEmptyView()
    }

    /**
     * Reloads either the folder's children or the root items with the new sort; because the
     * adapter already exists, the INITIAL event only swaps its data set.
     */
    fun updateSortOption(option: Int) {
        val rId = folder?._id
        if (rId != null) {
            loadData((activity as? ActivityMain)?.realmManager?.getItemsFrom(rId, option))
        }
        else
            loadData((activity as? ActivityMain)?.realmManager?.getRootItems(option))
        adapter?.dragEnabledSingleton?.set(0, option == 0)
    }

    fun updateLayoutDirection(direction: Int) {
        adapter?.scrollDirection = direction
        // The adapter already exists at this point, so the layout manager is rebuilt at once with
        // the new orientation.
        applyGridSize(
                (activity as? ActivityMain)?.gridSize ?: 1,
                direction,
                true
        )
        setDragListeners(direction)
    }

    fun showFolderContents(show: Boolean) {
        adapter?.showContents = show
        adapter?.notifyDataSetChanged()
    }

    /**
     * Shows the loading view until the first INITIAL event. The first load creates the adapter and
     * then the layout manager, in that order because the span lookup needs the adapter; later
     * loads swap the data set.
     */
    fun loadData(data: RealmResults<WeeItem>?) {
        if (data == null) return
        showLoading(true)
        weeItems?.removeAllChangeListeners()
        weeItems = data
        data.addChangeListener { collection, changeSet ->
            if (changeSet.state == OrderedCollectionChangeSet.State.INITIAL) {

                if (adapter == null) {
                    initAdapter(data)
                    setLayoutManager()
                    rvMain?.adapter = adapter
                    if (restoreScrollPosition) {
                        // Saved as "position,offset"
                        val scrollPos = (activity as? ActivityMain)?.scrollLocations?.remove(folder)
                                ?: "0,0"
                        val index = scrollPos.split(",")[0].toInt()
                        val px = scrollPos.split(",")[1].toInt()
                        (rvMain?.layoutManager as? GridLayoutManager)
                                ?.scrollToPositionWithOffset(index, px)
                    }
                } else {
                    adapter?.setDataSet(data)
                    adapter?.notifyDataSetChanged()
                }

                showLoading(false)
            }
            else if (changeSet.state == OrderedCollectionChangeSet.State.UPDATE) {
                val deletions = changeSet.deletionRanges
                for (range in deletions.reversed()) {
                    adapter?.notifyItemRangeRemoved(range.startIndex, range.length)
                }
                val insertions = changeSet.insertionRanges
                for (range in insertions) {
                    adapter?.notifyItemRangeInserted(range.startIndex, range.length)
                }
                // A folder's widgets depend on which children it has, so they are refreshed only
                // when children are added or removed.
                if (folder != null && (insertions.isNotEmpty() || deletions.isNotEmpty()))
                    context?.updateWidgetsCommonIfNeeded(folder)

                // The insertion is only handled when it is a single range; both flags are cleared
                // on first use so that later inserts do not scroll or open.
                if (insertions.size == 1 && scrollToInserted) {
                    scrollToInserted = false
                    rvMain?.scrollToPosition(insertions.first().startIndex)
                    if (openInserted) {
                        openInserted = false
                        // The 500 ms delay lets the scroll lay out the new item; if its holder is
                        // still unbound, `itemDidPress` receives a null view.
                        rvMain?.postDelayed({
                            val i = insertions.first().startIndex
                            val item = collection[i]
                            if (item != null) {
                                val itemView = rvMain
                                        ?.findViewHolderForAdapterPosition(i)
                                        ?.itemView
                                (activity as? ActivityMain)?.itemDidPress(item, itemView)
                            }
                        }, 500)
                    }
                }
                val changes = changeSet.changeRanges
                for (range in changes) {
                    adapter?.notifyItemRangeChanged(range.startIndex, range.length)
                }
                for (i in changeSet.changes) context?.updateWidgetsCommonIfNeeded(collection[i])
            }
            updateEmptyView()
        }
    }

    fun updateEmptyView() {
        // The empty view shows whenever there is no adapter or its data set is empty, and any
        // update also ends a visible loading state.
        vEmpty?.isVisible = adapter?.dataSet.isNullOrEmpty()
        if (vLoading?.isVisible == true) vLoading?.isVisible = false
    }

    fun showLoading(show: Boolean) {
        vLoading?.isVisible = show
    }
}
