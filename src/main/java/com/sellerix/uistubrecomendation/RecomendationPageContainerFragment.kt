/*
 * Loads the apps of one category off the main thread, drops excluded identifiers, and may reorder
 * them with a seeded shuffle. It then splits them into pages of six and shows each page in a
 * ViewPager2. The nested adapter builds one page fragment per chunk and remembers created
 * fragments by position; when a page is rebound it pushes fresh items and arguments into the
 * fragment it already made. The first load happens only if category() was called before the view
 * is created, and notifyDataSetChanged(category) reloads later. A listener set by the host learns
 * whether there is more than one page.
 */
package com.sellerix.uistubrecomendation

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import androidx.viewpager2.widget.ViewPager2
import com.sellerix.uistubrecomendation.model.AppItem
import com.sellerix.uistubrecomendation.model.Category
import com.sellerix.uistubrecomendation.viewmodel.RecomendationStubViewModel
import com.inmobi.uiutilmodule.transformers.SliderTransformer
import com.inmobi.utilmodule.functions.logToFirebase
import java.util.WeakHashMap
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecomendationPageContainerFragment : Fragment() {
    //region Init
    protected lateinit var viewPager: ViewPager2

    /**
     * Stays null until initUi runs in onViewCreated, so getVisibleFragment, getLastFragment and
     * shouldShowMoreArrow return null or false before that.
     */
    protected var adapter: SectionAdapter? = null

    private var category: Category? = null

    /**
     * Holds the filtered, and possibly shuffled, list from the most recent onItems call, before it
     * is split into pages.
     */
    private var items: List<AppItem> = mutableListOf()

    internal val viewModel: RecomendationStubViewModel by viewModels()

    private var recommendationPageActionListener: RecommendationPageActionListener? = null

    private var mLastPage: Int? = null
    //endregion

    private val listAppExcludes = arrayListOf<String>()

    //region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        logToFirebase("RecomendationPageContainerFragment onCreate() : savedInstanceState isNULL = ${savedInstanceState == null}")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_page_recomendation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager = view.findViewById(R.id.viewPager)

        initUi(view)

        // With no category set beforehand nothing loads, and the pager stays empty until
        // notifyDataSetChanged supplies one.
        category?.let {
            lifecycleScope.launch {
                // The lookup runs on the IO dispatcher; the result comes back to the lifecycle
                // scope's main dispatcher before onItems touches the adapter.
                withContext(Dispatchers.IO) {
                    viewModel.getAppsByCategory(it)
                }.let {
                    onItems(it)
                }
            }
        }
    }
    //endregion

    //region Funcs
    fun getVisibleFragment(): RecomendationPageFragment? =
        adapter?.getCachedFragment(viewPager.currentItem)

    /**
     * Returns null if the last page was never created or its cache entry is gone.
     */
    fun getLastFragment(): RecomendationPageFragment? =
        adapter?.run { getCachedFragment(itemCount - 1) }

    /**
     * Falls back to 0 when there are no arguments or no position key.
     */
    private fun getPosition() = arguments?.getInt("position", 0) ?: 0

    private fun initUi(fragmentView: View) {
        adapter = SectionAdapter(this)

        viewPager.apply {
            this.adapter = this@RecomendationPageContainerFragment.adapter

            // Keeps one page on each side of the current one created.
            offscreenPageLimit = 1

            setPageTransformer(SliderTransformer(3, this))
        }
    }

    fun category(category: Category) {
        this.category = category
    }

    fun notifyDataSetChanged(category: Category) {
        this.category = category
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                viewModel.getAppsByCategory(category)
            }.let {
                onItems(it)
            }
        }
    }

    // Accepts randomInterval as a parameter
    private fun shuffleItems(items: List<AppItem>, randomInterval: Int) {
        val count = viewModel.getIntPref("FOLDER_LAUNCH_FOR_STUB_REORDER", 0)
        // Integer division keeps the seed, and so the order, the same for randomInterval launches
        // in a row. For example, with an interval of 5, counts 10 to 14 all give seed 2 and the
        // same order, and 15 gives seed 3.
        val random = Random(count / randomInterval)
        this.items = items.shuffled(random)
    }

    private fun onItems(items: List<AppItem>) {
        // Filter out the listAppExcludes
        val filterItems = items.filterNot { listAppExcludes.contains(it.identifier) }
        val (randomInterval, randomizeStubRearrangement) = with(viewModel){
            getRemoteFolderLaunchDataForReorder(requireContext())
        }
        if(randomizeStubRearrangement){
            shuffleItems(filterItems, randomInterval)
        }else{
            this.items = filterItems
        }
        // Fourteen items give pages of 6, 6 and 2 and show the arrow; six items give one page and
        // no arrow; no items give no pages.
        val items = this.items.chunked(CHUNK_SIZE)
        val shouldShowMoreArrow = items.size > 1

        // Passes this container's own position argument so the host can tell which container is
        // reporting.
        recommendationPageActionListener?.shouldShowMoreArrow(shouldShowMoreArrow, getPosition())
        adapter?.items(items, shouldShowMoreArrow, category)
    }

    fun shouldShowMoreArrow() = adapter?.shouldShowMoreArrow ?: false
    //endregion

    //region adapter
    class SectionAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        private var items: List<List<AppItem>> = mutableListOf()

        var genre: String = ""

        /**
         * Maps a page position to the fragment created for it; positions never created look up as
         * null.
         */
        private val cachedFragments = WeakHashMap<Int, RecomendationPageFragment>()

        var shouldShowMoreArrow = false

        override fun getItemCount(): Int = items.size

        override fun createFragment(position: Int): Fragment {
            val fragment = newFragment(position)
            // Storing the fragment lets getCachedFragment and onBindViewHolder reach it later;
            // creating the same position again replaces the entry.
            cachedFragments[position] = fragment
            return fragment
        }

        @SuppressLint("NotifyDataSetChanged")
        fun items(items: List<List<AppItem>>, shouldShowMoreArrow: Boolean, genre: Category?) {
            this.shouldShowMoreArrow = shouldShowMoreArrow
            this.items = items
            // A null category is stored as the text "null".
            this.genre = genre?.name.toString()
            // Rebinds every position, which makes onBindViewHolder refresh fragments that already
            // exist.
            notifyDataSetChanged()
        }

        fun getCachedFragment(position: Int) = cachedFragments[position]

        private fun newFragment(position: Int) =
            RecomendationPageFragment().apply {
                // The page gets its own mutable copy of its chunk.
                setItems(this@SectionAdapter.items[position].toMutableList())
                arguments = bundleOf(
                    RecomendationPageFragment.KEY_POSITION to position,
                    RecomendationPageFragment.KEY_SHOULD_SHOW_MORE_ARROW to shouldShowMoreArrow,
                    RecomendationPageFragment.KEY_COUNT to itemCount,
                    RecomendationPageFragment.KEY_GENRE_NAME to genre
                )
            }

        override fun onBindViewHolder(
            holder: FragmentViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            super.onBindViewHolder(holder, position, payloads)

            // Only fragments that were created and are still cached are updated here; new
            // positions get their data through createFragment.
            getCachedFragment(position)?.run {
                arguments = bundleOf(
                    RecomendationPageFragment.KEY_POSITION to position,
                    RecomendationPageFragment.KEY_SHOULD_SHOW_MORE_ARROW to shouldShowMoreArrow,
                    RecomendationPageFragment.KEY_COUNT to itemCount,
                    RecomendationPageFragment.KEY_GENRE_NAME to genre
                )

                // An attached fragment refreshes what it shows; a detached one only stores the
                // items for when its view is built.
                if (isAdded) {
                    setItemsAndNotify(this@SectionAdapter.items[position].toMutableList())
                } else {
                    setItems(this@SectionAdapter.items[position].toMutableList())
                }
            }
        }
    }
    //endregion

    //region Callback
    interface RecommendationPageActionListener {
        fun shouldShowMoreArrow(show: Boolean, position: Int)
    }

    fun setOnRecommendationPageActionListener(listener: RecommendationPageActionListener) {
        this.recommendationPageActionListener = listener
    }

    fun setAppExcludes(listAppExcludes: ArrayList<String>) {
        // Copies the caller's entries into this fragment's own list, replacing any earlier
        // excludes.
        this.listAppExcludes.apply {
            clear()
            addAll(listAppExcludes)
        }
    }
    //endregion

    //region Companion
    companion object {
        /**
         * Number of apps on each page.
         */
        private const val CHUNK_SIZE = 6
    }
    //endregion
}
