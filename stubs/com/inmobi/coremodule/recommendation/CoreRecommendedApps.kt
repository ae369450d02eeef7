// Stand-in for the core module's recommended app (com.inmobi.coremodule.recommendation).
package com.inmobi.coremodule.recommendation

data class CoreRecommendedApps(
    val packageName: String,
    val title: String,
    val category: String,
    val shortDesc: String,
    val imgUrl: String,
    val bigImage: String,
    val vtaUrl: String,
    val uri: String,
    val trackingUrl: String,
    val webUrl: String,
    val genre: String
)
