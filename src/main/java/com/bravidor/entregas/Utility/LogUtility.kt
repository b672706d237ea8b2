/*
 * Singleton with two message-taking log calls and a location tag.
 */
package com.bravidor.entregas.Utility

object LogUtility {

    fun logMessage(message:String)
    {
    }

    fun logMessageLocation(message:String)
    {
    }

    var LocationTag = "LocationTag"
        /**
         * The tag can be read anywhere but reassigned only inside the object.
         */
        private set
}
