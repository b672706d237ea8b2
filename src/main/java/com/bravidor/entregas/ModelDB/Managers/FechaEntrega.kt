/*
 * Holds one delivery-date choice, a date string for matching and its shown title; missing or
 * non-string JSON fields become empty.
 */
package com.bravidor.entregas.ModelDB.Managers

import org.json.JSONObject

class FechaEntrega() {
    var fecha_entrega: String = ""
    var titulo: String = ""

    constructor(obj: JSONObject) : this() {
        this.fecha_entrega = if (obj.has("fecha_entrega")) obj.get("fecha_entrega") as? String ?: "" else ""
        this.titulo = if (obj.has("titulo")) obj.get("titulo") as? String ?: "" else ""
    }
}
