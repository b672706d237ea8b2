/*
 * Turns failures into a user-facing Spanish message held in errorMessage. Callers build one from
 * plain text, from a Volley error or from an exception. The Volley constructor maps each error
 * subtype to a fixed message. The exception constructor logs JSON parse failures before replacing
 * their text.
 */
package com.bravidor.entregas.Networking

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.Utility.LogUtility
import org.json.JSONException

class VallenError {
    var errorMessage: String = ""

    constructor() {
        errorMessage = "TBD"
    }

    constructor(message : String){
        this.errorMessage = message
    }

    constructor(volleyError: VolleyError?) {
        errorMessage = ""

        errorMessage = if (volleyError != null) {
            // Subtype checks run in order and the first match wins, so NoConnectionError, a
            // NetworkError subtype in Volley, must stay above the NetworkError branch; null or any
            // unlisted type gets the generic network message.
            if (volleyError is TimeoutError) {
                "Expiró el tiempo de conexión. Intenta de nuevo"
            } else if (volleyError is NoConnectionError) {
                "Revisa tu conexión a Internet"
            } else if (volleyError is AuthFailureError) {
                "Error de autenticación"
            } else if (volleyError is ServerError) {
                "Error de servidor. Intenta más tarde"
            } else if (volleyError is NetworkError) {
                "Error de red. Intenta más tarde"
            } else if (volleyError is ParseError) {
                "Error al procesar la información"
            } else {
                "Error desconocido de red"
            }
        } else {
            "Error desconocido de red"
        }

    }

    constructor(exception: Exception) {
        errorMessage = ""

        if (exception is JSONException) {
            LogUtility.logMessage("VallenError Exception : $exception")
            Crashlytics.logException(exception)
            errorMessage = "Error al procesar respuesta"
        } else {
            // Non-JSON exceptions keep their own message, and a null message leaves errorMessage
            // empty.
            errorMessage = exception.message ?: ""
        }

    }
}
