/*
 * Serves as the host application that the discover section reads through
 * FolderApplicationProvider. It supplies a store name with an icon, and it logs each category tab
 * change under the ExampleHost tag.
 */
package com.sellerix.uistubrecomendation.example

import android.app.Application
import android.util.Log
import com.inmobi.contracts.FolderApplicationProvider
import com.inmobi.contracts.StoreInfo

/**
 * The example host's application: it names the store and hears the discover section's analytics
 * callbacks.
 */
class ExampleApplication : Application(), FolderApplicationProvider {
    /**
     * A var so a caller can set it to null; DiscoverSectionTest then expects grid pages opened
     * afterwards to hide the store tag and icon.
     */
    override var storeInfo: StoreInfo? = StoreInfo("Play Store", android.R.drawable.star_big_on)

    override val analyticsCallbacks = object : FolderApplicationProvider.AnalyticsCallbacks {
        override fun onCategoryTabChange(categoryName: String) {
            Log.i(TAG, "category tab: $categoryName")
        }
    }

    companion object {
        const val TAG = "ExampleHost"
    }
}
