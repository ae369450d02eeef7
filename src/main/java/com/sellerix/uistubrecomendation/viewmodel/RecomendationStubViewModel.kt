/*
 * Loads recommendation categories and their apps from a repository on the IO dispatcher and
 * publishes them through LiveData. It also passes analytics, preferences and remote config calls
 * through to a lazily built core SDK. getCategories must post its result before
 * getAppsByCategory(category, position) or getAppsLiveData is used, because it rebuilds the
 * per-position list of apps LiveData that both of them index into. Removed package names and the
 * initial-tap flag are held only in fields of this view model.
 */
package com.sellerix.uistubrecomendation.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.sellerix.uistubrecomendation.model.AppItem
import com.sellerix.uistubrecomendation.model.Category
import com.sellerix.uistubrecomendation.repo.RecomendedStubRepository
import com.inmobi.contracts.FolderApplicationProvider
import com.inmobi.contracts.StoreInfo
import com.inmobi.coremodule.CoreModuleSDK
import com.inmobi.coremodule.recommendation.CoreRecommendedApps
import com.inmobi.coreutils.LogHelper
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RecomendationStubViewModel(application: Application) :
    AndroidViewModel(application) {
    /**
     * The SDK is built on first access, so constructing the view model does no SDK work.
     */
    private val coreModuleSDK: CoreModuleSDK by lazy { CoreModuleSDK.build(application) }

    private val provider: FolderApplicationProvider by lazy {
        coreModuleSDK.apis.folderApplicationProvider
    }
    private val repo: RecomendedStubRepository by lazy { RecomendedStubRepository(application) }


    private val _categoriesLiveData = MutableLiveData<List<Category>>()

    /**
     * Slot i matches category i of the most recent getCategories result.
     */
    private val _appsLiveData: MutableList<MutableLiveData<List<AppItem>>> = mutableListOf()

    private val _removedPackages = mutableSetOf<String>()

    private var hasInitialTap = false

    val categoryLiveData: LiveData<List<Category>> = _categoriesLiveData

    /**
     * This is the same set object seen as read-only, so adds and deletes show through it.
     */
    val removedPackages: Set<String> = _removedPackages

    val liveRecommendedApps: LiveData<List<CoreRecommendedApps>>
        get() = coreModuleSDK.recommendation.recommendedApps

    val applicationProvider: FolderApplicationProvider
        get() = coreModuleSDK.apis.folderApplicationProvider

    fun getCategories(listAppExcludes: ArrayList<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            val categories = repo.getCategories(listAppExcludes)


            // One apps LiveData per category, indexed by the category's position
            _appsLiveData.clear()
            // Slots are created before the categories are posted, so observers reacting to the
            // posted list find a slot for every position; three categories give slots 0 to 2.
            categories.forEach { _ ->
                _appsLiveData.add(MutableLiveData())
            }
            _categoriesLiveData.postValue(categories)
        }
    }

    val storeInfo: StoreInfo?
        get() = provider.storeInfo

    fun getAppsByCategory(category: Category, position: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // Position must be below the slot count from the latest getCategories, or this throws
            // IndexOutOfBoundsException inside the coroutine.
            val data = _appsLiveData[position]
            val appsByCategory = repo.getAppsByCategory(category)
            data.postValue(appsByCategory)
        }
    }

    /**
     * Returns the list directly and leaves every LiveData slot untouched.
     */
    suspend fun getAppsByCategory(category: Category): List<AppItem> =
        repo.getAppsByCategory(category)

    /**
     * The slots are filled inside getCategories' coroutine, so calling this right after
     * getCategories returns can still throw IndexOutOfBoundsException.
     */
    fun getAppsLiveData(position: Int): LiveData<List<AppItem>> {
        return _appsLiveData[position]
    }

    fun getHasInitialTap(): Boolean {
        return hasInitialTap
    }

    fun setHasInitialTap(hasTap: Boolean) {
        hasInitialTap = hasTap
    }

    fun addRemovedPackage(packageName: String) {
        _removedPackages.add(packageName)
    }

    fun deleteRemovedPackage(packageName: String) {
        _removedPackages.remove(packageName)
    }

    suspend fun getAppFromStubs(packageName: String): AppItem? {
        return repo.findAppInStubs(packageName)
    }

    /**
     * Any Exception from the SDK call is caught and logged without its details, so it does not
     * propagate out of the launched coroutine.
     */
    fun trackEvents(event: String, params: HashMap<String, String> = HashMap()) {
        viewModelScope.launch {
            coroutineScope {
                try {
                    withContext(Dispatchers.IO) {
                        coreModuleSDK.analytics.trackEvents(event, params)
                    }
                } catch (e: Exception) {
                    LogHelper.e("Analytics event failed")
                }
            }
        }
    }

    fun getIntPref(key: String, defaultValue: Int = 0): Int =
        coreModuleSDK.preferences.getInt(key, defaultValue)

    fun getLongConfig(context: Context, key: String): Long {
        return coreModuleSDK.remoteConfig.getLongConfig(context, key)
    }

    fun getStringConfig(context: Context, key: String): String {
        return coreModuleSDK.remoteConfig.getStringConfig(context, key)
    }

    /**
     * JSONObject throws JSONException if the config string is not valid JSON or either key is
     * missing or has the wrong type; for example, a value of 5 for the interval key and true for
     * the randomize key gives Pair(5, true).
     */
    fun getRemoteFolderLaunchDataForReorder(context: Context): Pair<Int, Boolean> {
        val randomStr = getStringConfig(context, "FOLDER_RANDOM_STUB_JSON")

        val randomJson = JSONObject(randomStr)
        val randomInterval = randomJson.getInt("FOLDER_LAUNCH_INTERVAL_FOR_STUB_REORDER")
        val randomizeStub = randomJson.getBoolean("FOLDER_RANDOMIZE_STUBS_IN_CATEGORY")

        return Pair(randomInterval, randomizeStub)
    }

}
