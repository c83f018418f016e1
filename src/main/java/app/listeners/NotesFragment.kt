/*
 * Shows WeeItem notes in a RecyclerView grid for the main activity and handles drag targets, paged
 * scrolling and search. onViewCreated colors the views from the app background preference, sets
 * spanCount through updateGridSize, and then fills the list by mode: 1 loads root items, 2 current
 * items, 3 a search, and any other value a folder's children or all sorted items bound through
 * bindNotes. setupAdapter only builds the adapter, so the caller must attach it after
 * setupLayoutManager. onDestroy removes change listeners only for modes 0 and 3.
 */
package app.listeners

import adapters.holders.NoteAdapter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import main.MainClickListener
import com.obbelix.widget.stickynotes.utils.getContrastColor
import com.obbelix.widget.stickynotes.utils.isLight
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import com.obbelix.widget.stickynotes.utils.showKeyboard
import io.realm.RealmResults

class NotesFragment : Fragment() {

    var recyclerView: RecyclerView? = null
    var emptyView: View? = null
    var gridHeader: View? = null
    var dragTargetOne: View? = null
    var dragTargetTwo: View? = null
    var noteCountView: View? = null
    var summaryView: View? = null
    var adapter: NoteAdapter? = null
    /**
     * The value is -1 until updateGridSize runs, and setupLayoutManager passes it straight into
     * GridLayoutManager.
     */
    var spanCount: Int = -1
    var weeItem: WeeItem? = null
    /**
     * Read in onViewCreated and onDestroy, so a change made after the view exists does not reload
     * the list.
     */
    var mode: Int = 0
    /**
     * direction multiplies the 150 px step in scrollByPage, so a direction of 0 produces no
     * movement.
     */
    val scrollState: ScrollState = ScrollState().apply {
        direction = 0
        stopped = false
    }
    var isDragging: Boolean = false
    var isSelecting: Boolean = false
    var isLoaded: Boolean = false
    var notes: RealmResults<WeeItem>? = null
    var dragListener: MainDragListener? = null

    /**
     * gridIndex 0 to 3 selects the S, M, L or XL column count. Any other index uses the S counts
     * and keeps the label S. layoutDirection 0 reads the vertical column resources and any other
     * value reads the horizontal ones. With refresh false only spanCount and the label change, and
     * the next setupLayoutManager call applies them.
     */
    fun updateGridSize(gridIndex: Int, layoutDirection: Int, refresh: Boolean) {
        var gridLabel = "S"
        spanCount = when (gridIndex) {
            0 -> {
                gridLabel = "S"
                if (layoutDirection == 0) resources.getInteger(R.integer.columns_vertical_s) else resources.getInteger(R.integer.columns_horizontal_s)
            }
            1 -> {
                gridLabel = "M"
                if (layoutDirection == 0) resources.getInteger(R.integer.columns_vertical_m) else resources.getInteger(R.integer.columns_horizontal_m)
            }
            2 -> {
                gridLabel = "L"
                if (layoutDirection == 0) resources.getInteger(R.integer.columns_vertical_l) else resources.getInteger(R.integer.columns_horizontal_l)
            }
            3 -> {
                gridLabel = "XL"
                if (layoutDirection == 0) resources.getInteger(R.integer.columns_vertical_xl) else resources.getInteger(R.integer.columns_horizontal_xl)
            }
            else -> if (layoutDirection == 0) resources.getInteger(R.integer.columns_vertical_s) else resources.getInteger(R.integer.columns_horizontal_s)
        }
        val activity = activity as? ActivityMain
        if (activity != null) {
            activity.findViewById<TextView>(R.id.grid_label_search).text = gridLabel
        }
        if (refresh) {
            setupLayoutManager(layoutDirection)
        }
    }

    fun getSelectedItems(): Set<WeeItem>? {
        return adapter?.selectedItems
    }

    /**
     * A null argument changes nothing. Otherwise the listeners on the previous results are removed
     * before the new results are stored, so only the latest results feed a WeeItemChangeListener.
     * The count view stays visible until updateEmptyViews hides it.
     */
    fun bindNotes(notes: RealmResults<WeeItem>?) {
        notes ?: return
        noteCountView?.visibility = View.VISIBLE
        this.notes?.removeAllChangeListeners()
        this.notes = notes
        val observer = WeeItemChangeListener(this, notes, 1)
        notes.addChangeListener(observer)
    }

    /**
     * A single MainDragListener is created on first use and then reused. Direction 0 puts it on
     * the empty view and grid header and clears the two drag targets; any other direction does the
     * reverse, so only one pair accepts drops.
     */
    fun setDragListeners(layoutDirection: Int) {
        if (dragListener == null) {
            dragListener = MainDragListener(this, 1)
        }
        if (layoutDirection == 0) {
            emptyView?.setOnDragListener(dragListener)
            gridHeader?.setOnDragListener(dragListener)
            dragTargetOne?.setOnDragListener(null)
            dragTargetTwo?.setOnDragListener(null)
        } else {
            emptyView?.setOnDragListener(null)
            gridHeader?.setOnDragListener(null)
            dragTargetOne?.setOnDragListener(dragListener)
            dragTargetTwo?.setOnDragListener(dragListener)
        }
    }

    fun setupLayoutManager(layoutDirection: Int?) {
        // Orientation 0 is horizontal, 1 vertical; without an explicit value the activity's mode decides
        val orientation = when {
            layoutDirection == 0 -> 0
            layoutDirection == 1 -> 1
            ((activity as? ActivityMain)?.getLayoutDirection() ?: 0) != 0 -> 1
            else -> 0
        }
        val layoutManager = GridLayoutManager(context, spanCount, orientation, false)
        val spanLookup = WeeSpanSizeLookup(this)
        layoutManager.spanSizeLookup = spanLookup
        recyclerView?.layoutManager = layoutManager
    }

    fun scrollByPage() {
        val adapter = adapter
        val dx: Int
        val dy: Int
        // Scroll along the adapter's axis by the stored page offset
        if (adapter != null && adapter.viewMode == 0) {
            // Each step is 150 px in the stored direction; for example, direction -1 gives an
            // offset of -150. A null adapter falls through to the vertical branch.
            dx = scrollState.direction * 150
            dy = 0
        } else {
            dx = 0
            dy = scrollState.direction * 150
        }
        recyclerView?.smoothScrollBy(dx, dy)
        // AutoScrollRunnable for this fragment is posted to run 100 ms after the smooth scroll
        // starts.
        recyclerView?.postDelayed(AutoScrollRunnable(this), 100L)
    }

    /**
     * The summary shows when there is no adapter or its data is empty, and hides otherwise; the
     * count view ends up hidden in every case.
     */
    fun updateEmptyViews() {
        val items = adapter?.dataSet
        summaryView?.visibility = if (items != null && !items.isEmpty()) View.GONE else View.VISIBLE
        if (noteCountView?.visibility == View.VISIBLE) {
            noteCountView?.visibility = View.GONE
        }
    }

    /**
     * Each call builds a new NoteAdapter. The sort flag in the list is true only when
     * key_sort_option is 0. Clicks go to the onItemClick of the activity captured at build time,
     * so they do nothing if no ActivityMain was attached then.
     */
    fun setupAdapter(notes: RealmResults<WeeItem>) {
        if (this.notes != notes) {
            this.notes = notes
        }
        val activity = activity as? ActivityMain
        val layoutDirection = activity?.getLayoutDirection() ?: 0
        val isShowFolderContents = activity?.isShowFolderContents() ?: false
        adapter = NoteAdapter(notes, layoutDirection, isShowFolderContents, requireContext(), mode, arrayListOf(activity != null && activity.prefs().getInt("key_sort_option", 0) == 0), { item, view -> activity?.onItemClick(item, view) })
        updateEmptyViews()
    }

    fun applyBackground(bgColor: Int) {
        recyclerView?.setBackgroundColor(bgColor)
        val root = view?.findViewById<View>(R.id.tap_args_summary)
        // Text turns black on a light background and white on any other.
        val textColor = if (bgColor.isLight()) Color.BLACK else Color.WHITE
        root?.findViewById<TextView>(R.id.summary_primary_desc)?.setTextColor(textColor)
        root?.findViewById<TextView>(R.id.summary_secondary_desc)?.setTextColor(textColor)
        root?.findViewById<ImageView>(R.id.summary_icon)?.imageTintList = ColorStateList.valueOf(textColor)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_note_list, container, false)
        recyclerView = view.findViewById(R.id.notes_list)
        emptyView = view.findViewById(R.id.empty_view_drag)
        gridHeader = view.findViewById(R.id.grid_header_drag)
        dragTargetOne = view.findViewById(R.id.drag_target_one)
        dragTargetTwo = view.findViewById(R.id.drag_target_two)
        summaryView = view.findViewById(R.id.tap_args_summary)
        noteCountView = view.findViewById(R.id.note_count_summary)
        return view
    }

    /**
     * Only mode 0 (the bound notes) and mode 3 (the adapter's data) have their change listeners
     * removed; other modes remove none here.
     */
    override fun onDestroy() {
        if (mode == 0) {
            notes?.removeAllChangeListeners()
        }
        if (mode == 3) {
            adapter?.dataSet?.removeAllChangeListeners()
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as? ActivityMain
        val realmManager = activity?.getRealmManager()
        ViewCompat.setOnApplyWindowInsetsListener(view, FragmentInsetsListener(this, activity))
        // With no activity the color is #777777; with one, the stored hex is used, or #000000 when
        // none is stored.
        val bgColor = if (activity != null) {
            val bgColorHex = activity.prefs().getString("key_app_bg_color", "#000000")
            (bgColorHex ?: "#000000").parseToColorInt("#777777")
        } else {
            Color.parseColor("#777777")
        }
        applyBackground(bgColor)

        // The contrast color set below replaces the colors applyBackground just gave the summary
        // texts and icon.
        val textColor = bgColor.getContrastColor()
        val bgNotifyView = noteCountView?.findViewById<TextView>(R.id.bg_summary_primary_desc)
        bgNotifyView?.setTextColor(textColor)
        noteCountView?.findViewById<ImageView>(R.id.summary_icon)?.imageTintList = ColorStateList.valueOf(textColor)
        summaryView?.findViewById<TextView>(R.id.summary_primary_desc)?.setTextColor(textColor)
        summaryView?.findViewById<TextView>(R.id.summary_secondary_desc)?.setTextColor(textColor)
        summaryView?.findViewById<ImageView>(R.id.summary_icon)?.imageTintList = ColorStateList.valueOf(textColor)
        summaryView?.findViewById<ImageView>(R.id.grid_label)?.imageTintList = ColorStateList.valueOf(textColor)
        summaryView?.setOnClickListener(activity?.let { MainClickListener(it, 12) })

        // With no activity the grid starts at index 1 (M) with direction 0.
        val gridIndex = if (activity != null) activity.prefs().getInt("key_grid_size", 0) else 1
        val layoutDirection = activity?.getLayoutDirection() ?: 0
        // refresh is false because the branches for modes 1 to 3 call setupLayoutManager
        // themselves right after setupAdapter.
        updateGridSize(gridIndex, layoutDirection, false)
        when (mode) {
            1 -> {
                val allListItems = activity?.rootItems
                if (allListItems != null) {
                    this.view?.findViewById<View>(R.id.header_notes)?.visibility = View.VISIBLE
                    setupAdapter(allListItems)
                    setupLayoutManager(null)
                    adapter?.showNested = false
                    recyclerView?.adapter = adapter
                    (this.activity as? ActivityMain)?.setSelectionMode(true)
                }
            }
            2 -> {
                val recentItems = activity?.currentItems
                if (recentItems != null) {
                    setupAdapter(recentItems)
                    setupLayoutManager(null)
                    adapter?.showNested = false
                    recyclerView?.adapter = adapter
                }
            }
            3 -> {
                val search = realmManager?.searchItems("")
                if (search != null) {
                    setupAdapter(search)
                    setupLayoutManager(null)
                    adapter?.showNested = false
                    recyclerView?.adapter = adapter
                }
                if (activity != null) {
                    val editText = activity.findViewById<EditText>(R.id.tap_args_resolved_input)
                    editText.showKeyboard(activity)
                    // A watcher already kept on the activity is reused and only the field is
                    // cleared, so repeated visits do not stack TitleTextWatchers.
                    if (activity.searchWatcher != null) {
                        editText.text.clear()
                    } else {
                        val watcher = TitleTextWatcher(activity, 1)
                        editText.addTextChangedListener(watcher)
                        activity.searchWatcher = watcher
                    }
                }
            }
            else -> {
                val item = weeItem
                val children = if (item != null) {
                    // activity!! runs only when realmManager is non-null, and that requires an
                    // ActivityMain, so the assertion cannot throw here.
                    realmManager?.queryFolderChildren(item._id, activity!!.prefs().getInt("key_sort_option", 0))
                } else if (notes == null) {
                    realmManager?.queryItemsSorted(activity!!.prefs().getInt("key_sort_option", 0))
                } else {
                    null
                }
                bindNotes(children)
            }
        }
        setDragListeners(layoutDirection)
    }
}
