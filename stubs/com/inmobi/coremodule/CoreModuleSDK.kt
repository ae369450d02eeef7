// Stand-in for the core module SDK (com.inmobi.coremodule): one instance per application, so every
// caller shares its stubs store, recommended apps and settings.
package com.inmobi.coremodule

import android.app.Application
import android.content.Context
import com.inmobi.contracts.FolderApplicationProvider
import com.inmobi.coremodule.analytics.Analytics
import com.inmobi.coremodule.attribution.Attribution
import com.inmobi.coremodule.recommendation.Recommendation
import com.inmobi.coremodule.stub.Stubs
import java.util.WeakHashMap

class CoreModuleSDK private constructor(application: Application) {
    val stubs = Stubs()
    val analytics = Analytics()
    val attribution = Attribution()
    val recommendation = Recommendation()
    val apis = Apis(application as FolderApplicationProvider)
    val preferences = Preferences(application)
    val remoteConfig = RemoteConfig()

    class Apis(val folderApplicationProvider: FolderApplicationProvider)

    /** The application's SharedPreferences file [NAME]; the host writes the values. */
    class Preferences(context: Context) {
        private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

        fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

        companion object {
            const val NAME = "core_module"
        }
    }

    /**
     * Stands in for the remote-config service: a key gives the value that the host set with
     * [setConfig], else its in-app default.
     */
    class RemoteConfig {
        private val values = HashMap(DEFAULTS)

        @Synchronized
        fun setConfig(key: String, value: String) {
            values[key] = value
        }

        @Synchronized
        fun getStringConfig(context: Context, key: String): String = values[key] ?: ""

        fun getLongConfig(context: Context, key: String): Long =
            getStringConfig(context, key).toLongOrNull() ?: 0L

        companion object {
            private val DEFAULTS = mapOf(
                "FOLDER_RANDOM_STUB_JSON" to
                    """{"FOLDER_LAUNCH_INTERVAL_FOR_STUB_REORDER":1,"FOLDER_RANDOMIZE_STUBS_IN_CATEGORY":false}"""
            )
        }
    }

    companion object {
        private val instances = WeakHashMap<Application, CoreModuleSDK>()

        @JvmStatic
        @Synchronized
        fun build(application: Application): CoreModuleSDK =
            instances.getOrPut(application) { CoreModuleSDK(application) }
    }
}
