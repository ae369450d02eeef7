// Stand-in for the attribution service (com.inmobi.coremodule.attribution): writes each call to the log.
package com.inmobi.coremodule.attribution

import android.util.Log
import com.inmobi.coremodule.model.AttributionApps

class Attribution {
    fun sendAttribution(apps: AttributionApps) {
        Log.i("Attribution", apps.toString())
    }
}
