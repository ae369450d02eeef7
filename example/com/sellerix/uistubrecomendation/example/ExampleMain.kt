/*
 * Drives the example host from a JUnit run under Robolectric and prints the discover section's
 * tabs, the shown category, the tiles and the store tag. The recommended apps are read from a JSON
 * file and posted to the core module before the activity starts, so the section's first load uses
 * them. The main looper is then pumped with idleUntil until the shown grid page has tiles.
 * tileViews, readApps and idleUntil are also used by the tests.
 */
package com.sellerix.uistubrecomendation.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.inmobi.coremodule.CoreModuleSDK
import com.inmobi.coremodule.recommendation.CoreRecommendedApps
import com.sellerix.uistubrecomendation.AppRecomendationFragment
import com.sellerix.uistubrecomendation.R
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example host under Robolectric and prints what its screen shows:
 * mvn -q test -Dtest=ExampleMain [-Dapps=example/apps.json] [-Dcategory=NAME]
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun start() {
        // Null when -Dcategory is not given; the extra is then null too, and the activity opens
        // the fragment's default category.
        val category = System.getProperty("category")
        val application = RuntimeEnvironment.getApplication()
        // Posted before the activity is built so the section's first load of categories already
        // sees these apps.
        CoreModuleSDK.build(application).recommendation.recommendedApps.value =
            readApps(File(System.getProperty("apps") ?: "example/apps.json"))
        val intent = Intent(application, ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_CATEGORY, category)
        // setup() runs create, start, resume and visible in turn; thanks to commitNow the fragment
        // already exists by then.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.fragments
            .filterIsInstance<AppRecomendationFragment>().first()
        // Waits until tiles show and, when a category was asked for, until the shown page is that
        // category, compared ignoring case.
        idleUntil {
            tileViews(fragment).isNotEmpty() &&
                (category == null || fragment.getCurrentPageCategory().equals(category, true))
        }

        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.tabLayout)
        // Each tab's title sits in a custom TextView; getTabAt is non-null for every index below
        // tabCount.
        println("tabs: " + (0 until tabs.tabCount).joinToString(" | ") {
            (tabs.getTabAt(it)!!.customView as TextView).text
        })
        println("shown: ${fragment.getCurrentPageCategory()}")
        tileViews(fragment).forEach {
            // A tile counts as added when its overlay is visible.
            val added = it.findViewById<View>(R.id.appOverlay).visibility == View.VISIBLE
            println("  [${if (added) "added" else "     "}] " + it.findViewById<TextView>(R.id.nameTv).text)
        }
        // The section's visible page is a container whose own visible page is the grid; either
        // step may be null.
        val page = fragment.getVisibleFragment()?.getVisibleFragment()?.requireView()
        val infoTag = page?.findViewById<TextView>(R.id.info_tag)
        // Prints none when the tag is hidden or absent; inside the true branch infoTag is known to
        // be non-null.
        println("store: " + if (infoTag?.visibility == View.VISIBLE) infoTag.text else "none")
    }
}

/** The tiles of the grid page that the discover section shows. */
fun tileViews(fragment: AppRecomendationFragment): List<View> {
    // Returns an empty list while there is no grid page with a view, so callers can poll it.
    val page = fragment.getVisibleFragment()?.getVisibleFragment()?.view ?: return emptyList()
    val grid = page.findViewById<RecyclerView>(R.id.recyclerview)
    // Only the child views the RecyclerView has attached are counted, not the adapter's items.
    return (0 until grid.childCount).map { grid.getChildAt(it) }
}

/** The recommended apps of a JSON array whose objects name CoreRecommendedApps' fields. */
fun readApps(file: File): List<CoreRecommendedApps> {
    // A text that is not a JSON array throws here; a field missing from an object becomes an empty
    // string through optString.
    val array = JSONArray(file.readText())
    return (0 until array.length()).map {
        val app = array.getJSONObject(it)
        // The arguments are positional, so their order must match CoreRecommendedApps'
        // constructor.
        CoreRecommendedApps(
            app.optString("packageName"), app.optString("title"), app.optString("category"),
            app.optString("shortDesc"), app.optString("imgUrl"), app.optString("bigImage"),
            app.optString("vtaUrl"), app.optString("uri"), app.optString("trackingUrl"),
            app.optString("webUrl"), app.optString("genre")
        )
    }
}

/**
 * Runs the main looper, its clock included, until [done] holds or [seconds] of real time pass;
 * work on Dispatchers.IO runs on real threads meanwhile.
 */
fun idleUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
    // Real time bounds the wait because idleFor advances the looper's own clock separately; the
    // default of 10 seconds puts the deadline 10 000 ms ahead.
    val deadline = System.currentTimeMillis() + seconds * 1000
    val looper = shadowOf(Looper.getMainLooper())
    while (System.currentTimeMillis() < deadline) {
        // Each step runs the due main-thread tasks and moves the looper clock on by 100 ms, so
        // delayed posts fire too.
        looper.idleFor(Duration.ofMillis(100))
        if (done()) return true
        // The short sleep lets background threads finish work that posts back to the main looper.
        Thread.sleep(10)
    }
    // One last check after the deadline, so a condition met during the final step still counts.
    return done()
}
