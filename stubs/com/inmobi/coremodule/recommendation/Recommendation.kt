// Stand-in for the recommendation server (com.inmobi.coremodule.recommendation): the host or a test
// posts the recommended apps to recommendedApps.
package com.inmobi.coremodule.recommendation

import androidx.lifecycle.MutableLiveData

class Recommendation {
    val recommendedApps = MutableLiveData<List<CoreRecommendedApps>>()

    fun findSingleRecommendedApp(packageName: String): CoreRecommendedApps? =
        recommendedApps.value?.find { it.packageName == packageName }
}
