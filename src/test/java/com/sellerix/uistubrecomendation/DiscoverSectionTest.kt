/*
 * Checks the discover section as the example host shows it with example/apps.json. It covers the
 * tabs and category pages, the loader giving way to the pager, grid pages of six tiles with
 * excluded apps removed, the arrow of the page stack, the reordering driven by remote config, and
 * the store tag. Every test starts from openSection, which resets shared static state and waits
 * until the first grid page has tiles.
 */
package com.sellerix.uistubrecomendation

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sellerix.uistubrecomendation.example.ExampleApplication
import com.sellerix.uistubrecomendation.example.idleUntil
import com.sellerix.uistubrecomendation.example.tileViews
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoverSectionTest {

    /**
     * The titles of the attached tiles, in grid order.
     */
    private fun names(fragment: AppRecomendationFragment) =
        tileViews(fragment).map { it.findViewById<TextView>(R.id.nameTv).text.toString() }

    @Test
    fun opensWithOneTabAndPageACategoryAndShowsThePagerAfterTheLoader() {
        val fragment = openSection()
        val view = fragment.requireView()
        val tabs = view.findViewById<TabLayout>(R.id.tabLayout)
        val pager = view.findViewById<ViewPager2>(R.id.viewPager)
        val loader = view.findViewById<View>(R.id.loader_view)
        // Two genres give two tabs and two pager pages.
        assertEquals(listOf("Games", "Music"),
            (0 until tabs.tabCount).map { (tabs.getTabAt(it)!!.customView as TextView).text.toString() })
        assertEquals(2, pager.adapter!!.itemCount)
        // The loader is still visible right after openSection, even with tiles laid out; only a
        // later looper step shows the pager and hides the loader.
        assertEquals(View.VISIBLE, loader.visibility)
        assertTrue(idleUntil { pager.visibility == View.VISIBLE })
        assertEquals(View.GONE, loader.visibility)
    }

    @Test
    fun aCategoryShowsItsAppsInPagesOfSixWithoutTheExcludedOnes() {
        val fragment = openSection(excludes = listOf("com.example.games.skyracer"))
        // Games has 8 apps, and excluding Sky Racer leaves 7, so the first page shows six and the
        // second shows only Space Miner.
        assertEquals(listOf("Chess Master", "Puzzle Garden", "Tower Siege", "Card Night", "Word Hunt", "Block Drop"),
            names(fragment))
        (fragment.getVisibleFragment()!!.requireView() as ViewPager2).currentItem = 1
        // Moving the inner vertical pager to its second page swaps the grid that is shown.
        assertTrue(idleUntil { names(fragment) == listOf("Space Miner") })
    }

    @Test
    fun theMoreArrowPointsUpAndDownOnTheLastPageAndHidesForOnePage() {
        val fragment = openSection()
        // Finds the arrow view on a grid page.
        fun arrow(page: RecomendationPageFragment?) = page!!.requireView().findViewById<View>(R.id.img_up_arrow)
        val first = arrow(fragment.getVisibleFragment()!!.getVisibleFragment())
        assertEquals(View.VISIBLE, first.visibility)
        // On the first of Games' two pages the arrow uses the up drawable, and on the last page it
        // uses the down one.
        assertEquals(R.drawable.ic_up_arrow_icon, shadowOf(first.background).createdFromResId)
        assertEquals(R.drawable.ic_down_arrow_icon,
            shadowOf(arrow(fragment.getVisibleFragment()!!.getLastFragment()).background).createdFromResId)

        // Music's 3 apps fit on one page, so its arrow is INVISIBLE, which keeps its space, rather
        // than GONE.
        fragment.moveToCategory("Music")
        assertTrue(idleUntil { fragment.getCurrentPageCategory() == "Music" && tileViews(fragment).size == 3 })
        assertEquals(View.INVISIBLE, arrow(fragment.getVisibleFragment()!!.getVisibleFragment()).visibility)
    }

    @Test
    fun remoteConfigShufflesWithOneSeedForEachIntervalOfLaunches() {
        val context = RuntimeEnvironment.getApplication()
        // Sets an interval of 5 launches with shuffling on, overriding the default of 1 launch
        // with shuffling off.
        core().remoteConfig.setConfig("FOLDER_RANDOM_STUB_JSON",
            """{"FOLDER_LAUNCH_INTERVAL_FOR_STUB_REORDER":5,"FOLDER_RANDOMIZE_STUBS_IN_CATEGORY":true}""")
        // Written to the core_module preferences file before the section opens. With 9 launches
        // and an interval of 5, the test expects seed 1, which is 9 / 5 in whole numbers.
        context.getSharedPreferences("core_module", Context.MODE_PRIVATE).edit()
            .putInt("FOLDER_LAUNCH_FOR_STUB_REORDER", 9).commit()
        // Random(1) gives the same sequence on every run, so the expected order is fixed; only the
        // first six titles land on page one.
        val expected = exampleApps.filter { it.genre == "Games" }.map { it.title }.shuffled(Random(1))
        assertEquals(expected.take(6), names(openSection()))
    }

    @Test
    fun eachGridPageShowsTheStoreInfoAndHidesItWhenThereIsNone() {
        val page = openSection().getVisibleFragment()!!.getVisibleFragment()!!.requireView()
        // ExampleApplication names the Play Store.
        assertEquals("Play Store", page.findViewById<TextView>(R.id.info_tag).text.toString())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.store_icon).visibility)

        (RuntimeEnvironment.getApplication() as ExampleApplication).storeInfo = null
        val bare = openSection().getVisibleFragment()!!.getVisibleFragment()!!.requireView()
        // Checking against VISIBLE accepts either GONE or INVISIBLE.
        assertFalse(bare.findViewById<View>(R.id.info_tag).visibility == View.VISIBLE)
        assertFalse(bare.findViewById<View>(R.id.store_icon).visibility == View.VISIBLE)
    }
}
