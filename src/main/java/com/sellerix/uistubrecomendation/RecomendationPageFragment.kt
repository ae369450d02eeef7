/*
 * Shows one page of recommended app items in a grid, with an optional arrow icon and store info,
 * and reports vertical page swipes as analytics events. Items can arrive through setItems before
 * the view exists; initUi then hands them to the adapter. On each resume, items whose packages the
 * shared view model lists as removed lose their added flag, and refresh pushes the list to the
 * adapter. Page positions per genre and the previous genre live in companion state shared by every
 * instance, so each page compares its position with the last one stored for its genre.
 */
package com.sellerix.uistubrecomendation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView

import com.sellerix.uistubrecomendation.model.AppItem
import com.sellerix.uistubrecomendation.viewmodel.RecomendationStubViewModel
import com.inmobi.contracts.StoreInfo
import com.inmobi.uiutilmodule.FixedHeightGridLayoutManager
import com.inmobi.utilmodule.functions.logToFirebase

class RecomendationPageFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private var imgUpArrow: View? = null
    /**
     * The list handed to the adapter; setItems may replace it before initUi runs.
     */
    private var items = mutableListOf<AppItem>()
    // The discover section's view model, which records the packages removed outside.
    private val viewModel by viewModels<RecomendationStubViewModel>({ requireParentFragment().requireParentFragment() })
    private var root: ConstraintLayout? = null

    private lateinit var adapter: RecomendedAppsAdapter

    /**
     * Taken from the KEY_POSITION argument in initUi and compared against the stored position in
     * verticalSwipeEvent.
     */
    private var currentPageNumber = 0

    private var genreName = ""

    companion object {

        /**
         * Shared by all pages; stays empty until one page records a swipe or pauses.
         */
        var prevGenre = ""

        /**
         * Last page number seen for each genre name, shared by all pages.
         */
        var pagePositions = HashMap<String, Int>()

        const val KEY_POSITION = "position"

        const val KEY_COUNT = "count"

        const val KEY_SHOULD_SHOW_MORE_ARROW = "shouldShowMoreArrow"

        const val KEY_GENRE_NAME = "KEY_GENRE_NAME"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        logToFirebase("RecomendationPageFragment onCreate() : savedInstanceState isNULL = " + (savedInstanceState == null))
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recomended_app_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi(view)
    }

    /**
     * Defaults to false when the fragment has no arguments.
     */
    private fun shouldShowMoreArrow(): Boolean = arguments?.getBoolean(KEY_SHOULD_SHOW_MORE_ARROW, false) ?: false


    override fun onResume() {
        super.onResume()
        // Applying removals before refresh makes the adapter receive the updated added flags.
        items = verifyRemovedPackages(items)
        refresh()
    }

    /**
     * Only stores the list and updates the arrow, so it works before the adapter exists.
     */
    fun setItems(items: MutableList<AppItem>) {
        this.items = items
        checkImageUpArrowVisibility()
    }

    /**
     * Must run after initUi, because adapter is a lateinit property set there.
     */
    fun setItemsAndNotify(items: MutableList<AppItem>) {
        this.items = items
        checkImageUpArrowVisibility()
        adapter.items(items)
    }

    /**
     * Adds to a copy, so the list passed in earlier is not changed.
     */
    fun addItem(item: AppItem) {
        val newItemList = items.toMutableList()
        newItemList.add(item)
        setItemsAndNotify(newItemList)
    }


    fun refresh() {
        verticalSwipeEvent()
        setItemsAndNotify(items)
    }

    private fun verticalSwipeEvent() {
        // A genre switch from a non-empty previous genre, or no stored position, resets the stored
        // page to 0 with no event; otherwise a stored 1 with current page 2 logs UP, and 2 is
        // stored.
        if ((!prevGenre.equals(genreName, true) && prevGenre.isNotEmpty()) || pagePositions[genreName] == null) {
            // Reset page to 0.  this is the default
            pagePositions[genreName] = 0
        } else {
            val prevPageNumber = pagePositions[genreName]!!
            if (prevPageNumber != currentPageNumber) {
                val motion = if (prevPageNumber < currentPageNumber) "UP" else "DOWN"
                val param = hashMapOf(
                    "genre_name" to genreName,
                    "pageNumber" to currentPageNumber.toString(),
                    "swipe_motion" to motion,
                )
                viewModel.trackEvents("FOLDER_DISCOVER_VERTICAL_SWIPE", param)
            }
            pagePositions[genreName] = currentPageNumber
            prevGenre = genreName
        }
    }

    fun getItems(): List<AppItem> {
        return items
    }

    private fun initUi(view: View) {
        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = FixedHeightGridLayoutManager(recyclerView.context, 3, 2)
        imgUpArrow = view.findViewById(R.id.img_up_arrow)
        root = view.findViewById(R.id.root)
        checkImageUpArrowVisibility()
        // The delegate receives the list held at this moment.
        val stubDelegate = StubDelegate(requireActivity().application, items)
        adapter = RecomendedAppsAdapter(stubDelegate)
        adapter.items(items)
        recyclerView.adapter = adapter
        val count = arguments?.getInt(KEY_COUNT, 0) ?: 0
        val pos = arguments?.getInt(KEY_POSITION, 0) ?: 0
        // Requires the KEY_GENRE_NAME argument; without it this throws a NullPointerException.
        genreName = arguments?.getString(KEY_GENRE_NAME)!!
        currentPageNumber = pos
        if (shouldShowMoreArrow()) setArrowIcon(count, pos)
        setStoreInfo()
    }

    override fun onPause() {
        super.onPause()
        // Leaving a page of another genre makes it the previous genre, so the next page of a
        // different genre resets its stored position.
        if (!prevGenre.equals(genreName, true)) {
            prevGenre = genreName
        }
    }

    private fun setStoreInfo() {
        val infoTag = requireView().findViewById<TextView>(R.id.info_tag)
        val storeIcon = requireView().findViewById<ImageView>(R.id.store_icon)
        val storeInfo = viewModel.storeInfo

        // Both views stay hidden when the view model has no store info.
        infoTag.isVisible = storeInfo != null
        storeIcon.isVisible = storeInfo != null
        storeInfo?.let {
            infoTag.isVisible = true
            storeIcon.isVisible = true
            infoTag.text = it.infoTag
            storeIcon.setImageResource(it.storeIconDrawable)
        }
    }

    private fun setArrowIcon(
        count: Int?,
        pos: Int,
    ) {
        // Only the last page gets the down arrow: with count 5 and pos 4, 5 equals 4 + 1, so the
        // down icon is used; pos 2 gives the up icon.
        if (count == null || count != pos + 1) {
            imgUpArrow?.background =
                ActivityCompat.getDrawable(requireContext(), R.drawable.ic_up_arrow_icon)
        } else {
            imgUpArrow?.background =
                ActivityCompat.getDrawable(requireContext(), R.drawable.ic_down_arrow_icon)
        }
    }

    private fun checkImageUpArrowVisibility() {
        // INVISIBLE keeps the arrow's space in the layout when hidden.
        imgUpArrow?.visibility = if (shouldShowMoreArrow()) View.VISIBLE else View.INVISIBLE
    }

    private fun verifyRemovedPackages(items: List<AppItem>): MutableList<AppItem> {
        // The copy is shallow, so clearing isAdded also changes the same AppItem objects in the
        // old list.
        val apps = items.toMutableList()
        apps.forEach {
            if (viewModel.removedPackages.contains(it.identifier)) {
                it.isAdded = false
                // Deleting the identifier once it is handled makes each removal apply only on the
                // next resume.
                viewModel.deleteRemovedPackage(it.identifier)
            }
        }
        return apps
    }
}
