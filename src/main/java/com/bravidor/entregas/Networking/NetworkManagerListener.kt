package com.bravidor.entregas.Networking

import org.json.JSONException
import org.json.JSONObject

/**
 * Interface for Network class
 */
interface NetworkManagerListener {
    /**
     * Notifies that request has ended successfully
     * @param withResult Server result
     * @param fromSession Session form, useful for several network calls
     */
    @Throws(JSONException::class)
    fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager)

    /**
     * Notifies that request has ended with an error
     * @param withError Error ocurred
     * @param fromSession Session form, useful for several network calls
     */
    fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager)
}
