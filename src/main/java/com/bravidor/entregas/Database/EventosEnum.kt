/*
 * Holds the eventos table name under the entry table and its column names, including _id, each
 * string identical to its entry name.
 */
package com.bravidor.entregas.Database

enum class EventosEnum(val value: String){
    table("eventos"),
    _id("_id"),
    s_usuario("s_usuario"),
    tipo_evento_id("tipo_evento_id"),
    almacen_id("almacen_id"),
    id_chofer("id_chofer"),
    unix_time("unix_time"),
    lat("lat"),
    lng("lng"),
    lat_pin("lat_pin"),
    lng_pin("lng_pin"),
    observa("observa"),
    syncronized("syncronized"),
    syncronized_unix_time("syncronized_unix_time"),
    tipo("tipo")
}
