/*
 * Checks the section's rules below the UI: how categories are drawn from the recommended apps, how
 * a category's apps reach the LiveData for its page position, that a reorder config missing a
 * field throws, and the spacing of grid items. Each test posts its own data to the core module
 * before it builds a fresh RecomendationStubViewModel on the test application.
 */
package com.sellerix.uistubrecomendation

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sellerix.uistubrecomendation.example.idleUntil
import com.sellerix.uistubrecomendation.model.AppItem
import com.sellerix.uistubrecomendation.model.Category
import com.sellerix.uistubrecomendation.viewmodel.RecomendationStubViewModel
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun categoriesAreTheDistinctNonBlankGenresOfTheAppsNotExcluded() {
        // Adds a blank genre, which yields no category, and a Video app that is excluded by
        // package, so its genre disappears as well.
        core().recommendation.recommendedApps.value = exampleApps +
            exampleApps[0].copy(packageName = "com.example.blank", genre = " ") +
            exampleApps[0].copy(packageName = "com.example.video.clips", genre = "Video")
        val viewModel = RecomendationStubViewModel(context)
        viewModel.getCategories(arrayListOf("com.example.video.clips"))
        // The view model posts its result later, so the test polls the LiveData.
        assertTrue(idleUntil { viewModel.categoryLiveData.value != null })
        assertEquals(listOf("Games", "Music"), viewModel.categoryLiveData.value!!.map { it.name })
    }

    @Test
    fun aCategorysAppsArePostedToTheLiveDataOfItsPosition() {
        core().recommendation.recommendedApps.value = exampleApps
        // The stored stub makes Radio Wave the only Music app marked added.
        storeStub(exampleApps.first { it.title == "Radio Wave" })
        val viewModel = RecomendationStubViewModel(context)
        viewModel.getCategories(arrayListOf())
        assertTrue(idleUntil { viewModel.categoryLiveData.value != null })
        // Position 1 selects the LiveData that receives the result, so getAppsLiveData must be
        // read with the same position.
        viewModel.getAppsByCategory(Category("Music"), 1)
        assertTrue(idleUntil { viewModel.getAppsLiveData(1).value != null })
        assertEquals(listOf(
            AppItem("com.example.music.beatbox", "Beat Box", "", false),
            AppItem("com.example.music.radiowave", "Radio Wave", "", true),
            AppItem("com.example.music.tunefinder", "Tune Finder", "", false),
        ), viewModel.getAppsLiveData(1).value)
    }

    @Test
    fun aMalformedReorderConfigIsAnError() {
        // The config lacks FOLDER_RANDOMIZE_STUBS_IN_CATEGORY, and reading it is expected to throw
        // JSONException rather than fall back to a default.
        core().remoteConfig.setConfig("FOLDER_RANDOM_STUB_JSON", """{"FOLDER_LAUNCH_INTERVAL_FOR_STUB_REORDER":5}""")
        assertThrows(JSONException::class.java) {
            RecomendationStubViewModel(context).getRemoteFolderLaunchDataForReorder(context)
        }
    }

    @Test
    fun gridItemsGetTheSpaceBetweenIconsAboveAndBeside() {
        val space = context.resources.getDimensionPixelSize(R.dimen.stub_space_between_icons)
        val outRect = Rect()
        // The expected offsets come from the stub_space_between_icons dimension on the left, top
        // and right, with zero at the bottom.
        GridSpacingItemDecoration(3, 99, true)
            .getItemOffsets(outRect, View(context), RecyclerView(context), RecyclerView.State())
        assertEquals(Rect(space, space, space, 0), outRect)
    }
}
