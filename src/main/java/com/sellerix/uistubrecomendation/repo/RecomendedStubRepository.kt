/*
 * Reads the discover section's data from the core module. Categories and each category's apps come
 * from the recommended apps posted at the time of the call. An app's added state comes from
 * whether the stubs store holds its package. The list is read afresh on every call, so a new post
 * shows at the next load.
 */
package com.sellerix.uistubrecomendation.repo

import android.app.Application
import com.sellerix.uistubrecomendation.model.AppItem
import com.sellerix.uistubrecomendation.model.Category
import com.inmobi.coremodule.CoreModuleSDK
import com.inmobi.coremodule.recommendation.CoreRecommendedApps

class RecomendedStubRepository(application: Application) {
    /**
     * Lazy, so the core module is built only on first use.
     */
    private val coreModuleSDK: CoreModuleSDK by lazy { CoreModuleSDK.build(application) }

    /**
     * Before any post the value is null, which reads as no apps.
     */
    private val recommendedApps: List<CoreRecommendedApps>
        get() = coreModuleSDK.recommendation.recommendedApps.value ?: emptyList()

    /**
     * The distinct non-blank genres, in the order the apps come. Excluded apps give no genre.
     */
    suspend fun getCategories(listAppExcludes: List<String>): List<Category> =
        recommendedApps
            .filterNot { listAppExcludes.contains(it.packageName) }
            .map { it.genre }
            .filter { it.isNotBlank() }
            .distinct()
            .map { Category(it) }

    /**
     * The genre must match the category name exactly, case included, and the excludes are not
     * applied here. Each app is looked up in the stubs store to set its added flag.
     */
    suspend fun getAppsByCategory(category: Category): List<AppItem> =
        recommendedApps
            .filter { it.genre == category.name }
            .map { AppItem(it.packageName, it.title, it.imgUrl, coreModuleSDK.stubs.findOne(it.packageName) != null) }

    /**
     * Returns null when no stub is stored for the package; a stub that is found always gives an
     * item marked added.
     */
    suspend fun findAppInStubs(packageName: String): AppItem? =
        coreModuleSDK.stubs.findOne(packageName)?.let {
            AppItem(it.packageName, it.title, it.imgUrl, true)
        }
}
