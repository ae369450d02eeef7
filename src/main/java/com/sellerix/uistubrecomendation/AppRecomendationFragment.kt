/*
 * Shows recommendation categories as tabs above a ViewPager2 of page-container fragments and keeps
 * the two in step with the view model. Each category list the view model emits rebuilds the tabs
 * and the adapter, then any category name stored in the arguments is opened after a delay. The
 * adapter records each page fragment it creates by position, so callers can reach the visible page
 * or a category's page. Tab and page-change callbacks send analytics, and swipe direction is
 * measured against a position kept in the companion object, which every instance shares.
 */
package com.sellerix.uistubrecomendation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import androidx.viewpager2.widget.ViewPager2
import com.sellerix.uistubrecomendation.RecomendationPageContainerFragment.RecommendationPageActionListener
import com.sellerix.uistubrecomendation.model.Category
import com.sellerix.uistubrecomendation.viewmodel.RecomendationStubViewModel
import com.google.android.material.tabs.TabLayout
import com.inmobi.coremodule.recommendation.CoreRecommendedApps
import com.inmobi.uiutilmodule.transformers.CarouselTransformer
import com.inmobi.utilmodule.functions.logToFirebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.WeakHashMap

class AppRecomendationFragment : Fragment(),
    RecomendationPageContainerFragment.RecommendationPageActionListener {

    private val viewModel: RecomendationStubViewModel by viewModels()

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var adapter: SectionAdapter
    private lateinit var navHelper: TabNavHelper
    /**
     * One list instance is shared with the adapter and with every page it creates, so
     * setAppExcludes edits it in place rather than replacing it.
     */
    private val listAppExcludes = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        logToFirebase("AppRecomendationFragment onCreate() : savedInstanceState isNULL = ${savedInstanceState == null}")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_app_recomendation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.tabLayout)
        viewPager = view.findViewById(R.id.viewPager)
        // initUi must run before the observers are attached, because onCategories reads and fills
        // the adapter that initUi creates.
        initUi()
        viewModel.categoryLiveData.observe(viewLifecycleOwner, ::onCategories)
        viewModel.liveRecommendedApps.observe(viewLifecycleOwner, ::onRecommendedAppsChanged)
        registerTabListener()
    }

    private fun registerTabListener() {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The first selection only sets the flag and sends nothing; every later selection
                // sends an impression with the selected tab's genre.
                if (viewModel.getHasInitialTap()) {
                    val params = HashMap<String, String>()
                    tab?.let {
                        params["genre_name_from"] = getGenre(tab.position)
                    }

                    viewModel.trackEvents(
                        "FOLDER_IMPRESSION_DISCOVER_SECTION",
                        params
                    )
                } else {
                    viewModel.setHasInitialTap(true)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })
    }

    /**
     * The category is stored as a deep link first, so when the new category list arrives,
     * onCategories sees it in parseDeepLink and moves to it.
     */
    fun reload(category: String?) {
        category?.run { addAsDeeplink(category) }
        viewModel.getCategories(listAppExcludes)
    }

    /**
     * indexOfCategory gives -1 for an unknown name; with categories [Tools, Games], "games" gives
     * 1 and only page 1 is rebound, while "Music" falls back to a full reload that also records it
     * as a deep link.
     */
    fun reloadParticularCategory(category: String) {
        val categoryIndex = indexOfCategory(category)
        if (categoryIndex >= 0 && categoryIndex < adapter.itemCount) {
            adapter.notifyItemChanged(categoryIndex)
        } else {
            reload(category)
        }
    }

    fun getCurrentPageCategory(): String {
        // Returns "" when the list is empty, the index is out of range, or the adapter is not yet
        // initialized, because each of these throws and is caught.
        return try {
            adapter.categories[viewPager.currentItem].name
        } catch (e: Exception) {
            ""
        }
    }

    fun getGenre(position: Int): String {
        return try {
            adapter.categories[position].name
        } catch (e: Exception) {
            ""
        }
    }

    fun moveToCategory(category: String) {
        // The index is resolved at call time, before the wait, and -1 is ignored, so an unknown
        // category does nothing.
        val index = indexOfCategory(category)

        lifecycleScope.launchWhenStarted {
            delay(1000)
            if (index >= 0) {
                navHelper.moveTo(index)
            }
        }
    }

    /**
     * Same as moveToCategory, except that an unknown name is kept as a deep link, so the next
     * category load can open it.
     */
    fun moveToCategoryLazy(category: String) {
        val index = indexOfCategory(category)
        lifecycleScope.launchWhenStarted {
            delay(1000)
            if (index >= 0) {
                navHelper.moveTo(index)
            } else {
                addAsDeeplink(category)
            }
        }
    }

    fun notifyPackageRemoved(`package`: String, category: String) {
        // Searches only the inner visible fragment of the visible page; if either is missing, the
        // item list is empty and the else branch runs.
        val items = getVisibleFragment()?.getVisibleFragment()?.getItems() ?: emptyList()
        val item = items.find { appItem ->
            appItem.identifier == `package`
        }
        when {
            item != null -> item.apply {
                // isAdded here is the app item's own flag, set through apply on the item; a copy
                // of the list is handed back so the page redraws.
                isAdded = false
                getVisibleFragment()?.getVisibleFragment()?.setItemsAndNotify(items.toMutableList())
            }
            else -> {
                // The stub is read on the IO dispatcher, then added to the last fragment of the
                // named category's page once the fragment is resumed.
                lifecycleScope.launchWhenResumed {
                    val itemStub = withContext(Dispatchers.IO) {
                        viewModel.getAppFromStubs(`package`)
                    }

                    itemStub?.let {
                        it.isAdded = false
                        getFragmentByCategory(category)?.getLastFragment()?.addItem(it)
                    }
                }
                // This runs right away, without waiting for the coroutine above.
                viewModel.addRemovedPackage(`package`)
            }
        }
    }

    /**
     * Null when the current page has not been created or is not in the cache.
     */
    fun getVisibleFragment() =
        adapter.getCachedFragment(viewPager.currentItem)


    fun getFragmentByCategory(category: String): RecomendationPageContainerFragment? {
        val index = indexOfCategory(category)
        // An unknown category gives -1, which finds no entry, so the result is null.
        return adapter.getCachedFragment(index)
    }

    private fun onCategories(categories: List<Category>) {
        val loaderView = requireView().findViewById<LinearLayoutCompat>(R.id.loader_view)
        loaderView.visibility = View.VISIBLE
        createTabs(categories)
        adapter.categories.clear()
        adapter.categories.addAll(categories)
        adapter.notifyDataSetChanged()
        // This must follow the adapter update, because the deep link is resolved against
        // adapter.categories.
        parseDeepLink()
        // The loader stays up for about one second; the pager is then shown on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(1000)
            withContext(Dispatchers.Main) {
                loaderView.visibility = View.GONE
                viewPager.visibility = View.VISIBLE
            }
        }
    }

    private fun initUi() {
        applyTransformation()
        adapter = SectionAdapter(this,listAppExcludes)
        viewPager.adapter = adapter
        navHelper = TabNavHelper(viewPager, tabLayout).apply {
            setUp()
        }

        registerViewPagerChangeListener()
    }

    private fun createTabs(categories: List<Category>) {
        clearTabs()
        categories.forEach {
            tabLayout.addTab(createTab(it.name))
        }
    }

    private fun clearTabs() {
        tabLayout.removeAllTabs()
    }


    private fun applyTransformation() {
        viewPager.apply {
            // Two pages on each side are kept alive, so their fragments are created and cached
            // before the user reaches them.
            offscreenPageLimit = 2
            setPageTransformer(CarouselTransformer())
        }
    }

    private fun registerViewPagerChangeListener() {
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The callback can fire while the category list is empty, and indexing that list
                // would throw.
                if (adapter.categories.isNotEmpty()) {
                    trackCategoryTabChange(adapter.categories[position].name, position)
                }
                val fragment = adapter.getCachedFragment(position)
                // Defaults to false when the page fragment is not cached.
                shouldShowMoreArrow(fragment?.shouldShowMoreArrow() ?: false, position)
            }
        })
    }

    private fun createTab(name: String): TabLayout.Tab {
        val tab = tabLayout.newTab()
        // Inflated without a parent; the layout's root must be a TextView or the cast below fails.
        val customTab =
            LayoutInflater.from(context).inflate(R.layout.layout_custom_tab, null)
        tab.customView = customTab

        (customTab as TextView).text = name
        return tab
    }

    private fun parseDeepLink() {
        val category = arguments?.getString(DEEP_LINK_SELECTED_CATEGORY)
        category?.let {
            moveToCategory(category)
            // The argument is removed about 100 ms after the fragment starts, so later category
            // reloads do not jump again unless addAsDeeplink stores a name again.
            lifecycleScope.launch {
                whenStarted {
                    delay(100)
                    arguments?.remove(DEEP_LINK_SELECTED_CATEGORY)
                }
            }
        }
    }

    /**
     * The match ignores case and takes the first hit, so "games" finds "Games"; no match gives -1.
     */
    private fun indexOfCategory(category: String) =
        adapter.categories.indexOfFirst { it.name.equals(category, true) }

    private fun addAsDeeplink(category: String) {
        // Creates a bundle when none exists; any category stored earlier is overwritten.
        arguments = (arguments ?: bundleOf()).apply {
            putString(DEEP_LINK_SELECTED_CATEGORY, category)
        }
    }

    companion object {
        const val DEEP_LINK_SELECTED_CATEGORY = "selected_category"
        /**
         * Holds the last selected page index, which trackCategoryTabChange compares against to get
         * the swipe direction.
         */
        var prevCategoryPosition: Int = 0

        @JvmStatic
        fun newInstance() =
            AppRecomendationFragment()

        @JvmStatic
        fun newInstance(category: String) =
            AppRecomendationFragment().apply {
                arguments = bundleOf(
                    DEEP_LINK_SELECTED_CATEGORY to category
                )
            }
    }

    private fun trackCategoryTabChange(categoryName: String, currentPosition: Int) {
        // Looks up the page number for this category in the shared map and uses "0" when there is
        // none.
        val pageNumber = RecomendationPageFragment.pagePositions[categoryName]?.toString() ?: "0"

        val params = HashMap<String, String>()


        var leftOrRight: String = "NONE"

        // With a previous position of 1, moving to 3 gives RIGHT, moving to 0 gives LEFT, and
        // staying on 1 leaves NONE.
        if (prevCategoryPosition != currentPosition) {
            leftOrRight = if (prevCategoryPosition < currentPosition) {
                "RIGHT"
            } else {
                "LEFT"
            }
        }

        // This must be read before prevCategoryPosition is overwritten below, or the from and to
        // genres would match.
        params["genre_name_from"] = getGenre(prevCategoryPosition)
        params["genre_name_to"] = categoryName
        params["pageNumber"] = pageNumber
        params["swipe_motion"] = leftOrRight
        params["categoryName"] = categoryName

        viewModel.trackEvents("FOLDER_DISCOVER_CATEGORY_TAP", params)

        prevCategoryPosition = currentPosition
        viewModel.applicationProvider.analyticsCallbacks?.onCategoryTabChange(categoryName)
    }

    private class SectionAdapter(
        val sectionContainerFragment: Fragment,
        val listAppExcludes: ArrayList<String>
    ) : FragmentStateAdapter(sectionContainerFragment) {
        var categories = arrayListOf<Category>()
        /**
         * Keyed by adapter position; a re-created page replaces the earlier entry for its
         * position.
         */
        private val cachedFragments = WeakHashMap<Int, RecomendationPageContainerFragment>()

        override fun getItemCount() = categories.size

        override fun createFragment(position: Int): Fragment =
            newFragment(position).also {
                cachedFragments[position] = it
            }

        fun getCachedFragment(position: Int): RecomendationPageContainerFragment? {
            return cachedFragments[position]
        }

        /**
         * Each page gets the shared exclude list, its position, its category, and this fragment as
         * listener when the host implements the interface.
         */
        private fun newFragment(position: Int) = RecomendationPageContainerFragment().apply {
            setAppExcludes(listAppExcludes)
            arguments = bundleOf(
                "position" to position
            )
            category(categories[position])
            if (sectionContainerFragment is RecommendationPageActionListener) {
                setOnRecommendationPageActionListener(sectionContainerFragment)
            }
        }

        override fun onBindViewHolder(
            holder: FragmentViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            super.onBindViewHolder(holder, position, payloads)
            // After the base bind, a cached page is re-pointed at the category now at its
            // position, which covers notifyItemChanged and notifyDataSetChanged calls.
            val cachedFragment = getCachedFragment(position)
            cachedFragment?.run {
                if (sectionContainerFragment is RecommendationPageActionListener) {
                    setOnRecommendationPageActionListener(sectionContainerFragment)
                }
                // A page that is already added refreshes at once; one that is not only stores the
                // category for later use.
                if (isAdded) {
                    arguments = bundleOf(
                        "position" to position
                    )
                    notifyDataSetChanged(categories[position])
                } else {
                    arguments = bundleOf(
                        "position" to position
                    )
                    category(categories[position])
                }
            }
        }
    }

    override fun shouldShowMoreArrow(show: Boolean, position: Int) {
        val isCurrentItem = ::viewPager.isInitialized && viewPager.currentItem == position
    }

    fun setAppExcludes(appExcludes: List<String>) {
        listAppExcludes.clear()
        listAppExcludes.addAll(appExcludes)
    }

    private fun onRecommendedAppsChanged(recommendedAppsList: List<CoreRecommendedApps>) {
        //check if list contains valid genres only then recall categories
        val isValidGenreAvailable = recommendedAppsList.any { coreRecommendedApps ->
            coreRecommendedApps.genre.isNotBlank()
        }

        if (isValidGenreAvailable) {
            viewModel.getCategories(listAppExcludes)
        }
    }
}
