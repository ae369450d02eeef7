// Stand-in for the core module's attribution record (com.inmobi.coremodule.model).
package com.inmobi.coremodule.model

import android.content.Context
import com.inmobi.coremodule.recommendation.CoreRecommendedApps

data class AttributionApps(
    val packageName: String,
    val trackingUrl: String,
    val sourcePackage: String
)

fun CoreRecommendedApps.toAttributionApps(context: Context) =
    AttributionApps(packageName, trackingUrl, context.packageName)
