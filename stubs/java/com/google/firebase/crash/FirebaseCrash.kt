// Stand-in for Firebase Crash Reporting, which no registry serves: it records what it is given to the log.
package com.google.firebase.crash

import android.util.Log

object FirebaseCrash {
    @JvmStatic
    fun log(message: String) {
        Log.i("FirebaseCrash", message)
    }

    @JvmStatic
    fun logcat(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
    }

    @JvmStatic
    fun report(throwable: Throwable) {
        Log.e("FirebaseCrash", throwable.toString(), throwable)
    }
}
