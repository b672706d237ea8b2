// Stand-in for Firebase Cloud Messaging's message, which no registry serves: its data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
