// Stand-in for Firebase logging (com.inmobi.utilmodule.functions): writes the message to the log.
package com.inmobi.utilmodule.functions

import android.util.Log

fun logToFirebase(message: String) {
    Log.d("Firebase", message)
}
