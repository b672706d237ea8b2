// Stand-in for Firebase Instance ID, which no registry serves. No push registration exists here, so
// the token stays null until the push service's part (a test) sets one.
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    var token: String? = null

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
