/*
 * Gives the tests their shared setup: the example apps, the core module of the test application,
 * storing a stub as a tap would, opening the section in the example host, and reading analytics
 * events from the log. openSection has to run before a test's UI checks, since it clears static
 * state left over from earlier tests and posts the example apps again.
 */
package com.sellerix.uistubrecomendation

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.inmobi.coremodule.CoreModuleSDK
import com.inmobi.coremodule.analytics.Analytics
import com.inmobi.coremodule.recommendation.CoreRecommendedApps
import com.sellerix.uistubrecomendation.example.ExampleActivity
import com.sellerix.uistubrecomendation.example.idleUntil
import com.sellerix.uistubrecomendation.example.readApps
import com.sellerix.uistubrecomendation.example.tileViews
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** example/apps.json: Games (8 apps, in pages of 6 and 2) and Music (3 apps). */
val exampleApps: List<CoreRecommendedApps> get() = readApps(File("example/apps.json"))

/**
 * Built on the test application, the same Application the section's repository builds on.
 */
fun core() = CoreModuleSDK.build(RuntimeEnvironment.getApplication())

/** Stores the stub of a recommended app, as a tap does. */
fun storeStub(app: CoreRecommendedApps) = with(app) {
    // Field order must match StubEntity's constructor; all eleven values are copied from the
    // recommended app.
    core().stubs.insert(
        com.inmobi.coremodule.stub.StubEntity(
            packageName, title, category, shortDesc, imgUrl, bigImage, vtaUrl, uri, trackingUrl, webUrl, genre
        )
    )
}

/**
 * Shows the discover section in the example host, as the host joins it, with [exampleApps] posted
 * to the recommendation stand-in; returns once the shown page has its tiles.
 */
fun openSection(category: String? = null, excludes: List<String> = emptyList()): AppRecomendationFragment {
    // Static state outlives a test in Robolectric's sandbox: the companions' and the view model
    // factory's, which keeps the first test's Application for every later view model.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    // Companion fields survive from one test to the next, so the remembered category, the
    // per-genre page positions and the previous genre are all reset.
    AppRecomendationFragment.prevCategoryPosition = 0
    RecomendationPageFragment.pagePositions.clear()
    RecomendationPageFragment.prevGenre = ""
    // Posted before the activity is built so the first load sees these apps; a test that changes
    // the config or the stubs does so before calling here.
    core().recommendation.recommendedApps.value = exampleApps
    val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
        .putExtra(ExampleActivity.EXTRA_CATEGORY, category)
    // Stops after create so the excludes reach the fragment before it is started and resumed.
    val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).create()
    val fragment = controller.get().supportFragmentManager.fragments
        .filterIsInstance<AppRecomendationFragment>().first()
    fragment.setAppExcludes(excludes)
    controller.start().resume().visible()
    // Fails the calling test if no tile appears within idleUntil's default ten seconds.
    assertTrue("tiles shown", idleUntil { tileViews(fragment).isNotEmpty() })
    return fragment
}

/** The analytics events named [name] that reached the analytics stand-in, as "NAME {params}". */
fun events(name: String) =
    ShadowLog.getLogsForTag(Analytics.TAG).map { it.msg }.filter { it.startsWith("$name ") }
