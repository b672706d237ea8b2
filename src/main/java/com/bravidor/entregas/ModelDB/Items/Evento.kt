/*
 * Holds one event record that is filled either from a local database row or from a JSON object.
 * The two constructors fill different subsets of the fields. The cursor path reads ids,
 * coordinates, time and the observation text using the column names in EventosEnum. The JSON path
 * reads display data such as the event type, icon, driver, status text and status color. Any field
 * a path does not touch keeps its declared default of an empty string or 0, and neither path sets
 * the syncronized counters.
 */
package com.bravidor.entregas.ModelDB.Items

import android.database.Cursor
import com.bravidor.entregas.Database.EventosEnum
import com.bravidor.entregas.Utility.get_String
import org.json.JSONObject

class Evento() {
    var _id: String = ""
    var s_usuario: String = ""
    var tipo_evento_id: String = ""
    var tipo_evento: String = ""
    var icono: String = ""
    var almacen_id: String = ""
    var id_chofer: String = ""
    var lat: String = ""
    var lng: String = ""
    var lat_pin: String = ""
    var lng_pin: String = ""
    var observa: String = ""
    var syncronized = 0
    var syncronized_unix_time = 0
    var unix_time = 0
    var fecha = ""
    var observa_jefe: String = ""
    var str_estatus: String = ""
    var chofer: String = ""
    var chofer_foto: String = ""
    var jefe_almacen: String = ""
    var tipo: String = ""
    var evento_id: String = ""
    var color_estatus: String = ""

    // Only columns present in the cursor are read; missing or null ones fall back to defaults
    constructor( cursor:Cursor) : this() {
        // Checking columnNames first means getColumnIndex is only asked for a column that exists,
        // so it never yields the -1 index that getString rejects; a SQL NULL still becomes ""
        // through the elvis.
        _id = if(cursor.columnNames.contains(EventosEnum._id.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum._id.value)) ?: "") else ""
        s_usuario = if(cursor.columnNames.contains(EventosEnum.s_usuario.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.s_usuario.value)) ?: "") else ""
        tipo_evento_id = if(cursor.columnNames.contains(EventosEnum.tipo_evento_id.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.tipo_evento_id.value)) ?: "") else ""
        almacen_id = if(cursor.columnNames.contains(EventosEnum.almacen_id.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.almacen_id.value)) ?: "") else ""
        // The cursor path reads this as an int directly, while the JSON path parses it from text.
        unix_time = if(cursor.columnNames.contains(EventosEnum.unix_time.value)) cursor.getInt(cursor.getColumnIndex(EventosEnum.unix_time.value)) else 0
        id_chofer = if(cursor.columnNames.contains(EventosEnum.id_chofer.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.id_chofer.value)) ?: "") else ""
        lat = if(cursor.columnNames.contains(EventosEnum.lat.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.lat.value)) ?: "") else ""
        lng = if(cursor.columnNames.contains(EventosEnum.lng.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.lng.value)) ?: "") else ""
        lat_pin = if(cursor.columnNames.contains(EventosEnum.lat_pin.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.lat_pin.value)) ?: "") else ""
        lng_pin = if(cursor.columnNames.contains(EventosEnum.lng_pin.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.lng_pin.value)) ?: "") else ""
        observa = if(cursor.columnNames.contains(EventosEnum.observa.value)) (cursor.getString(cursor.getColumnIndex(EventosEnum.observa.value)) ?: "") else ""

    }
    constructor(jsonObject: JSONObject?) : this () {
        // With a null object every field keeps its declared default, so callers get an empty event
        // instead of an exception.
        if (jsonObject == null)
            return
        // Every key is read through get_String with the fallback passed as the second argument.
        tipo_evento_id = jsonObject.get_String("tipo_evento_id", "")
        tipo_evento = jsonObject.get_String("tipo_evento", "")
        icono = jsonObject.get_String("icono", "")
        // The value is read as text and then parsed, so "12345" gives 12345, while "" or "12.5"
        // fail toIntOrNull and give 0.
        unix_time = jsonObject.get_String("unix_time", "").toIntOrNull()?:0
        lat = jsonObject.get_String("lat", "")
        lng = jsonObject.get_String("lng", "")
        lat_pin = jsonObject.get_String("lat_pin", "")
        lng_pin = jsonObject.get_String("lng_pin", "")
        fecha = jsonObject.get_String("fecha", "")
        observa = jsonObject.get_String("observa", "")
        observa_jefe = jsonObject.get_String("observa_jefe", "")
        str_estatus = jsonObject.get_String("str_estatus", "")
        chofer = jsonObject.get_String("chofer", "")
        chofer_foto = jsonObject.get_String("chofer_foto", "")
        jefe_almacen = jsonObject.get_String("jefe_almacen", "")
        tipo = jsonObject.get_String("tipo", "")
        evento_id = jsonObject.get_String("evento_id", "")
        // This is the only key whose fallback is not empty: it falls back to the hex color for
        // black, so a status color string is always supplied to whoever renders it.
        color_estatus = jsonObject.get_String("color_estatus", "#000000")
    }
}
