/*
 * Checks how the discover section moves between categories and pages and what it reports. Tab and
 * pager follow each other, and each category change logs an analytics event with its direction.
 * Vertical page swipes are logged and remembered per genre. Categories are found by name
 * regardless of case, and an unknown category waits for the next load. Events are read from the
 * Analytics log tag through events and lastEvent.
 */
package com.sellerix.uistubrecomendation

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sellerix.uistubrecomendation.example.ExampleApplication
import com.sellerix.uistubrecomendation.example.idleUntil
import com.sellerix.uistubrecomendation.example.tileViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * Waits for exactly count events of that name, failing with the name as its message, and
     * returns the newest one; one event too many fails as well.
     */
    private fun lastEvent(name: String, count: Int): String {
        assertTrue(name, idleUntil { events(name).size == count })
        return events(name).last()
    }

    @Test
    fun switchingCategoryKeepsTabAndPagerInStepAndTracksTheDirection() {
        val fragment = openSection()
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.tabLayout)
        val pager = fragment.requireView().findViewById<ViewPager2>(R.id.viewPager)
        // The selection made on opening is logged with no direction.
        assertTrue(lastEvent("FOLDER_DISCOVER_CATEGORY_TAP", 1).contains("swipe_motion=NONE"))

        // Clicking the tab view moves the pager at once, without a looper step.
        tabs.getTabAt(1)!!.view.performClick()
        assertEquals(1, pager.currentItem)
        val right = lastEvent("FOLDER_DISCOVER_CATEGORY_TAP", 2)
        // RIGHT is logged for a move to a later tab, and pageNumber is 0 because Games was on its
        // first page.
        listOf("genre_name_from=Games", "genre_name_to=Music", "swipe_motion=RIGHT", "pageNumber=0")
            .forEach { assertTrue(right, right.contains(it)) }
        // The first selection, made when the tabs were created, is not an impression.
        assertTrue(lastEvent("FOLDER_IMPRESSION_DISCOVER_SECTION", 1).contains("genre_name_from=Music"))
        // The host callback hears the tab change, which shows up through ExampleApplication's Log
        // call.
        assertTrue(ShadowLog.getLogsForTag(ExampleApplication.TAG).any { it.msg == "category tab: Music" })
        fun color(tab: Int) = (tabs.getTabAt(tab)!!.customView as TextView).currentTextColor
        // The selected tab's title is white and the other tab's is white_50.
        assertEquals(ContextCompat.getColor(fragment.requireContext(), R.color.app_rec_white), color(1))
        assertEquals(ContextCompat.getColor(fragment.requireContext(), R.color.app_rec_white_50), color(0))

        // Setting the pager directly brings the tab back in step and logs LEFT as the third event.
        pager.currentItem = 0
        assertEquals(0, tabs.selectedTabPosition)
        assertTrue(lastEvent("FOLDER_DISCOVER_CATEGORY_TAP", 3).contains("swipe_motion=LEFT"))
    }

    @Test
    fun verticalPageSwipesAreTrackedUpAndDownAndRememberedPerGenre() {
        val fragment = openSection()
        val pages = fragment.getVisibleFragment()!!.requireView() as ViewPager2
        // A vertical move from page 0 to page 1 is logged as UP.
        pages.currentItem = 1
        val up = lastEvent("FOLDER_DISCOVER_VERTICAL_SWIPE", 1)
        listOf("genre_name=Games", "pageNumber=1", "swipe_motion=UP").forEach { assertTrue(up, up.contains(it)) }
        // pagePositions lives on the page class and is keyed by genre, which is why openSection
        // clears it.
        assertEquals(1, RecomendationPageFragment.pagePositions["Games"])
        pages.currentItem = 0
        assertTrue(lastEvent("FOLDER_DISCOVER_VERTICAL_SWIPE", 2).contains("swipe_motion=DOWN"))
        assertEquals(0, RecomendationPageFragment.pagePositions["Games"])
    }

    @Test
    fun theSectionOpensAndMovesToANamedCategoryIgnoringCase() {
        // The lower-case name still opens the Music category.
        val fragment = openSection(category = "music")
        assertTrue(idleUntil { fragment.getCurrentPageCategory() == "Music" })
        // Upper case is matched the same way.
        fragment.moveToCategory("GAMES")
        assertTrue(idleUntil { fragment.getCurrentPageCategory() == "Games" })
        // A category that is shown is reloaded in place.
        storeStub(exampleApps[0])
        // After the first example app's stub is stored, reloading Games by a lower-case name
        // redraws the first tile as added.
        fragment.reloadParticularCategory("games")
        assertTrue(idleUntil { tileViews(fragment)[0].findViewById<View>(R.id.appOverlay).visibility == View.VISIBLE })
        // reload with a name also moves the section to that category.
        fragment.reload("Music")
        assertTrue(idleUntil { fragment.getCurrentPageCategory() == "Music" })
    }

    @Test
    fun anUnknownCategoryWaitsForTheNextLoadOfCategories() {
        val fragment = openSection()
        // Video belongs to no loaded category yet, so the request is held rather than dropped.
        fragment.moveToCategoryLazy("Video")
        // Two seconds with a condition that never holds, used only to let pending work run.
        idleUntil(seconds = 2) { false }
        assertEquals("Games", fragment.getCurrentPageCategory())
        // Posting a list that contains a Video app makes the section load its categories again,
        // and the held request then takes effect.
        core().recommendation.recommendedApps.value =
            exampleApps + exampleApps[0].copy(packageName = "com.example.video.clips", title = "Clips", genre = "Video")
        assertTrue(idleUntil { fragment.getCurrentPageCategory() == "Video" })
    }

    @Test
    fun theHostQueriesTheShownCategoryAndItsPages() {
        val fragment = openSection()
        assertEquals("Games", fragment.getCurrentPageCategory())
        // An index past the last tab gives an empty string rather than an exception.
        assertEquals("Music", fragment.getGenre(1))
        assertEquals("", fragment.getGenre(2))
        // Lookup by category name ignores case, and a name with no category gives null.
        assertSame(fragment.getVisibleFragment(), fragment.getFragmentByCategory("GAMES"))
        assertNull(fragment.getFragmentByCategory("Video"))
    }
}
