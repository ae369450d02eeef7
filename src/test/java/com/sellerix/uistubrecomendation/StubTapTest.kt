/*
 * Checks what a tap on a tile does and how tiles follow the stubs store. Tapping an item that is
 * not added stores its stub, marks the tile, and sends select analytics and attribution. Tapping
 * an added item deletes its stub. A stub removed from outside unmarks its tile; when that tile is
 * not shown, the item instead goes back unmarked to the last page. The last test drives a
 * RecomendedAppView on its own, then checks where the toggle sits on a laid-out tile.
 */
package com.sellerix.uistubrecomendation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.inmobi.coremodule.analytics.Analytics
import com.sellerix.uistubrecomendation.example.idleUntil
import com.sellerix.uistubrecomendation.example.tileViews
import com.sellerix.uistubrecomendation.model.AppItem
import com.velvetro.apprecomendation.view.RecomendedAppView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StubTapTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Throws NoSuchElementException when the package is not in example/apps.json.
     */
    private fun app(packageName: String) = exampleApps.first { it.packageName == packageName }

    /**
     * The visibility of the overlay is the added mark.
     */
    private fun View.added() = findViewById<View>(R.id.appOverlay).visibility == View.VISIBLE

    /**
     * An added tile shows the overlay, a white_50 name and the minus toggle; a tile that is not
     * added has no overlay, a white name and the plus toggle.
     */
    private fun assertMarked(tile: View, added: Boolean) {
        assertEquals(added, tile.added())
        assertEquals(ContextCompat.getColor(context, if (added) R.color.app_rec_white_50 else R.color.app_rec_white),
            tile.findViewById<TextView>(R.id.nameTv).currentTextColor)
        assertEquals(if (added) R.drawable.ic_toggle_minus else R.drawable.ic_toggle_plus,
            shadowOf(tile.findViewById<ImageView>(R.id.toggleBtn).drawable).createdFromResId)
    }

    @Test
    fun tappingATileNotAddedStoresItsStubMarksItAndTracksTheSelection() {
        // Per the store lookup below, tile 1 on Games' first page is Sky Racer.
        val tile = tileViews(openSection())[1]
        // A tap on the icon, not only on the toggle, adds an item that was not added.
        tile.findViewById<View>(R.id.iconIv).performClick()
        // Storing the stub and tracking the event complete later, so both are polled.
        assertTrue(idleUntil { tile.added() && events("FOLDER_DISCOVER_APP_SELECT").isNotEmpty() })
        assertMarked(tile, true)
        assertEquals("Sky Racer", core().stubs.findOne("com.example.games.skyracer")?.title)
        val select = events("FOLDER_DISCOVER_APP_SELECT").single()
        // appPositionOnCard is the tile's index on its page, here 1.
        listOf("categoryName=Games", "pageNumber=0", "appPositionOnCard=1").forEach { assertTrue(select, select.contains(it)) }
        // The counter increment gets a wait of its own, apart from the event.
        assertTrue(idleUntil { ShadowLog.getLogsForTag(Analytics.TAG).any { it.msg == "increment FOLDER_USR_APP_SELECT" } })
        // Exactly one attribution log line is expected, and it names the package.
        assertTrue(ShadowLog.getLogsForTag("Attribution").single().msg.contains("com.example.games.skyracer"))
    }

    @Test
    fun tappingAnAddedTileDeletesItsStubAndTracksTheUnselection() {
        // The stub is stored before opening, so the first tile is marked added from its first
        // bind.
        storeStub(app("com.example.games.chessmaster"))
        val tile = tileViews(openSection())[0]
        assertMarked(tile, true)
        // On an added tile, the toggle removes the app.
        tile.findViewById<View>(R.id.toggleBtn).performClick()
        assertTrue(idleUntil { !tile.added() && events("FOLDER_DISCOVER_APP_UNSELECT").isNotEmpty() })
        assertMarked(tile, false)
        // The stub is gone from the store, not only the mark from the tile.
        assertNull(core().stubs.findOne("com.example.games.chessmaster"))
        assertTrue(events("FOLDER_DISCOVER_APP_UNSELECT").single().contains("categoryName=Games"))
    }

    @Test
    fun aStubRemovedOutsideUnmarksItsShownTile() {
        storeStub(app("com.example.games.puzzlegarden"))
        val fragment = openSection()
        assertTrue(tileViews(fragment)[2].added())
        // The host reports a removal by package and genre, and the tile on screen redraws
        // unmarked.
        fragment.notifyPackageRemoved("com.example.games.puzzlegarden", "Games")
        assertTrue(idleUntil { !tileViews(fragment)[2].added() })
    }

    @Test
    fun aStubRemovedOutsideThatIsNotShownGoesUnmarkedToTheLastPageWhichUnmarksItOnResume() {
        storeStub(app("com.example.games.spaceminer"))
        storeStub(app("com.example.games.blockdrop"))
        // Space Miner is both stored and excluded, so Games has 7 apps: six on page one, and Block
        // Drop alone, marked added, on the last page.
        val fragment = openSection(excludes = listOf("com.example.games.spaceminer"))
        val container = fragment.getVisibleFragment()!!
        val lastPage = container.getLastFragment()!!
        assertTrue(lastPage.getItems().single().isAdded)
        fragment.notifyPackageRemoved("com.example.games.spaceminer", "Games")
        fragment.notifyPackageRemoved("com.example.games.blockdrop", "Games")
        // Neither removed app is on the visible page, so each removal adds an item to the last
        // page: 1 + 2 = 3.
        assertTrue(idleUntil { lastPage.getItems().size == 3 })
        assertTrue(lastPage.getItems().contains(AppItem("com.example.games.spaceminer", "Space Miner", "", false)))
        // The visible first page stays unchanged.
        assertTrue(container.getVisibleFragment()!!.getItems().none { it.identifier == "com.example.games.spaceminer" })

        (container.requireView() as ViewPager2).currentItem = 1
        // Showing the last page brings up its three tiles, after which none of its items is still
        // marked added.
        assertTrue(idleUntil { tileViews(fragment).size == 3 })
        assertTrue(lastPage.getItems().none { it.isAdded })
    }

    @Test
    fun theTileViewBindsMarksAndHandsOnTapsOnlyOnceBound() {
        // A tile view built on its own, outside any grid.
        val view = RecomendedAppView.with(context)
        val taps = mutableListOf<String>()
        view.iconTapDelegate { _, item -> taps += "icon ${item.identifier}" }
        view.toggleTapDelegate { _, item -> taps += "toggle ${item.identifier}" }
        view.icon.performClick()
        // Taps made before bind reach no delegate.
        assertTrue(taps.isEmpty())

        val item = AppItem("com.example.app", "App", "", false)
        view.bind(item)
        assertEquals("App", view.name.text.toString())
        view.setToggleIconON()
        assertMarked(view.view, true)
        // Turning the toggle on also sets isAdded on the item the view holds.
        assertTrue(item.isAdded)
        view.setToggleIconOFF()
        assertMarked(view.view, false)
        view.icon.performClick()
        view.toggleButton.performClick()
        // Each delegate receives the bound item.
        assertEquals(listOf("icon com.example.app", "toggle com.example.app"), taps)

        val tile = tileViews(openSection())[0]
        val icon = tile.findViewById<View>(R.id.iconIv)
        val toggle = tile.findViewById<View>(R.id.toggleBtn).layoutParams as ConstraintLayout.LayoutParams
        // The tile must be laid out for the geometry checks to mean anything.
        assertTrue(icon.width > 0)
        assertEquals(R.id.iconIv, toggle.circleConstraint)
        // The toggle sits on a circle around the icon whose radius is half the icon's width plus
        // stub_toggle_icon_offset.
        assertEquals(icon.width / 2 + context.resources.getDimensionPixelSize(R.dimen.stub_toggle_icon_offset),
            toggle.circleRadius)
        val toggleView = tile.findViewById<View>(R.id.toggleBtn)
        // The distance between the two centres must equal that radius within 1.5 px, which allows
        // for rounding of half pixels.
        assertEquals(toggle.circleRadius.toDouble(), Math.hypot(
            (toggleView.left + toggleView.right - icon.left - icon.right) / 2.0,
            (toggleView.top + toggleView.bottom - icon.top - icon.bottom) / 2.0), 1.5)
    }
}
