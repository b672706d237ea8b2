// Stand-in for Fabric Crashlytics, which no registry serves: it records what it is given to the log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun log(message: String) {
        // Here this only writes to logcat; unlike Crashlytics, nothing is kept for a crash report.
        Log.i("Crashlytics", message)
    }

    @JvmStatic
    fun log(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
    }

    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e("Crashlytics", throwable.toString(), throwable)
    }
}
