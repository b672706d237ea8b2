// Stand-in for Firebase Analytics, which no registry serves: it records to the log that the app opened it.
package com.google.firebase.analytics

import android.content.Context
import android.util.Log

class FirebaseAnalytics private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            Log.i("FirebaseAnalytics", "analytics started for " + context.packageName)
            // A new instance per call, unlike Firebase's shared one.
            return FirebaseAnalytics()
        }
    }
}
