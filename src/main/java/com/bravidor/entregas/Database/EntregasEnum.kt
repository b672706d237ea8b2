/*
 * Holds the entregas table name under the entry table and its column names, each string identical
 * to its entry name.
 */
package com.bravidor.entregas.Database

enum class EntregasEnum(val value: String){
    table("entregas"),
    unixtime_firma("unixtime_firma"),
    firma("firma"),
    nombre_firma("nombre_firma"),
    folios("folios"),
    syncronized("syncronized"),
    lat("lat"),
    lng("lng"),
    ruta_id("ruta_id"),
    en_ruta("en_ruta"),
    syncronized_ruta("syncronized_ruta"),
    unixtime_ruta("unixtime_ruta")
}
