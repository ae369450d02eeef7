/*
 * Turns taps on recommended-app views into adding or removing a stored stub for that app, then
 * reports the change. Each tap launches a coroutine on the IO dispatcher. That coroutine looks up
 * the recommended app by the item's identifier and inserts or deletes the stub, switching to the
 * main dispatcher only to update the view's added state. Stubs, analytics, attribution and
 * recommendations all come lazily from one CoreModuleSDK built from the application on first use.
 */
package com.sellerix.uistubrecomendation

import android.app.Application
import com.sellerix.uistubrecomendation.model.AppItem
import com.inmobi.coremodule.CoreModuleSDK
import com.inmobi.coremodule.analytics.Analytics
import com.inmobi.coremodule.attribution.Attribution
import com.inmobi.coremodule.model.toAttributionApps
import com.inmobi.coremodule.recommendation.CoreRecommendedApps
import com.inmobi.coremodule.recommendation.Recommendation
import com.inmobi.coremodule.stub.StubEntity
import com.inmobi.coremodule.stub.Stubs
import com.velvetro.apprecomendation.view.RecomendedAppView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StubDelegate(
    val application: Application,
    private val itemsList: List<AppItem>
) {
    /**
     * Every launch from this scope runs on the IO dispatcher, so view updates must switch to Main.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val coreModuleSDK: CoreModuleSDK by lazy {
        CoreModuleSDK.build(application)
    }
    private val stub: Stubs by lazy {
        coreModuleSDK.stubs
    }

    private val analytics: Analytics by lazy {
        coreModuleSDK.analytics
    }

    private val attribution: Attribution by lazy {
        coreModuleSDK.attribution
    }

    private val recommendations: Recommendation by lazy {
        coreModuleSDK.recommendation
    }

    val onIconTap: RecomendedAppView.OnTap = RecomendedAppView.OnTap { view, item ->
        scope.launch { addOrRemoveStub(view, item) }
    }

    /**
     * Same handler as onIconTap, so both tap targets toggle in the same way.
     */
    val onToggleTap: RecomendedAppView.OnTap = RecomendedAppView.OnTap { view, item ->
        scope.launch { addOrRemoveStub(view, item) }
    }

    /**
     * The add-or-remove choice follows the item's isAdded flag, not the stored stubs. The user
     * attribute is incremented on every call, even when addStub returns early.
     */
    suspend fun addOrRemoveStub(view: RecomendedAppView, item: AppItem) {
        if (item.isAdded) {
            removeStub(view, item)
        } else {
            addStub(view, item)
        }
        coreModuleSDK.analytics.incrementAndSetUserAttribute("FOLDER_USR_APP_SELECT")
    }

    private suspend fun addStub(view: RecomendedAppView, item: AppItem) {
        // With no matching recommended app, nothing is inserted, tracked or shown.
        val app = recommendations.findSingleRecommendedApp(item.identifier) ?: return
        val entity = app.toStubEntity()
        val id = stub.insert(entity)
        // The view is marked added only for a non-negative insert id, but the add is tracked
        // either way.
        if (id >= 0) {
            withContext(Dispatchers.Main) { view.markAdded(true) }
        }
        trackStubAdd(app, itemsList.indexOf(item))
    }

    private fun trackStubAdd(app: CoreRecommendedApps, appPositionOnCard: Int) {
        // A genre absent from pagePositions reports page "0".
        val pageNumber = RecomendationPageFragment.pagePositions[app.genre]?.toString() ?: "0"
        analytics.trackEvents("FOLDER_DISCOVER_APP_SELECT", hashMapOf<String, String>().apply {
            put("categoryName", app.genre)
            put("pageNumber", pageNumber)
            // indexOf gives -1 when the item is not in itemsList.
            put("appPositionOnCard", "$appPositionOnCard")
        })
        attribution.sendAttribution(app.toAttributionApps(application.applicationContext))
    }

    private suspend fun removeStub(view: RecomendedAppView, item: AppItem) {
        val app = recommendations.findSingleRecommendedApp(item.identifier)
        // The stub is deleted and the view cleared even when no recommended app matches; only the
        // unselect event needs the app.
        stub.findOneAndDelete(item.identifier)
        withContext(Dispatchers.Main) { view.markAdded(false) }
        app?.let { trackStubRemove(app) }
    }

    private fun trackStubRemove(app: CoreRecommendedApps) {
        analytics.trackEvents("FOLDER_DISCOVER_APP_UNSELECT", hashMapOf<String, String>().apply {
            put("categoryName", app.genre)
        })
    }

    /**
     * Arguments are positional, so their order must match the StubEntity constructor's parameters.
     */
    private fun CoreRecommendedApps.toStubEntity() = StubEntity(
        this.packageName,
        this.title,
        this.category,
        this.shortDesc,
        this.imgUrl,
        this.bigImage,
        this.vtaUrl,
        this.uri,
        this.trackingUrl,
        this.webUrl,
        this.genre
    )
}
