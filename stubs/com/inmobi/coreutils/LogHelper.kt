// Stand-in for the core utilities' logger (com.inmobi.coreutils).
package com.inmobi.coreutils

import android.util.Log

object LogHelper {
    fun e(message: String) {
        Log.e("LogHelper", message)
    }
}
