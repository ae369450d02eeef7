// Stand-in for the analytics service (com.inmobi.coremodule.analytics): writes each call to the log.
package com.inmobi.coremodule.analytics

import android.util.Log

class Analytics {
    fun trackEvents(event: String, params: HashMap<String, String>) {
        Log.i(TAG, "$event $params")
    }

    fun incrementAndSetUserAttribute(name: String) {
        Log.i(TAG, "increment $name")
    }

    companion object {
        const val TAG = "Analytics"
    }
}
