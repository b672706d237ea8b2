/*
 * Holds a non-delivery cause id and description, read from JSON with missing keys left as empty
 * strings.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import org.json.JSONObject

class Causa {
    var causa_noentrega_id: String = ""
    var descripcion: String = ""

    constructor() {

    }

    constructor(jsonObject: JSONObject){
        causa_noentrega_id = jsonObject.optString("causa_noentrega_id", "")
        descripcion = jsonObject.optString("descripcion", "")
    }
}
