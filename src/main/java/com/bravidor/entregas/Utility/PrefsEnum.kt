/*
 * Each entry carries the literal key string; every string matches its entry name except
 * prefsName's.
 */
package com.bravidor.entregas.Utility

enum class PrefsEnum (val value: String) {

    prefsName("Preferences"),
    token("token"),
    usuario_id("usuario_id"),
    usuario ("usuario"),
    nombre("nombre"),
    almacen_id("almacen_id"),
    almacen_nombre("almacen_nombre"),
    clave_empleado("clave_empleado"),
    id_chofer("id_chofer"),
    lat("lat"),
    lng("lng"),
    foto("foto"),
    push_token("push_token"),
    qr("qr")
}
