// Stand-in for the core module's stub record (com.inmobi.coremodule.stub): an app placed in the folder.
package com.inmobi.coremodule.stub

data class StubEntity(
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
