/*
 * A Volley StringRequest whose form body is the map passed in. Volley encodes getParams for POST
 * and PUT, and this returns that same map.
 */
package com.bravidor.entregas.Networking

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

/**
 * A StringRequest that sends postParams as its form body.
 */
class PostStringRequest(
    private val postParams: HashMap<String, String>,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        return postParams
    }
}
