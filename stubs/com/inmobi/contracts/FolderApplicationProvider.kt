// Stand-in for the host contracts module (com.inmobi.contracts): the host's Application implements
// this, and CoreModuleSDK.apis.folderApplicationProvider hands it on to the discover section.
package com.inmobi.contracts

interface FolderApplicationProvider {
    val storeInfo: StoreInfo?

    val analyticsCallbacks: AnalyticsCallbacks?

    interface AnalyticsCallbacks {
        fun onCategoryTabChange(categoryName: String)
    }
}
