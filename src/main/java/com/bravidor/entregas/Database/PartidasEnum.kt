/*
 * Holds the partidas table name under the entry table and its column names, each string identical
 * to its entry name. The entries cover product data, almacen and cliente checks, acceptance,
 * delivery and non-delivery.
 */
package com.bravidor.entregas.Database

enum class PartidasEnum(val value: String)  {
    table("partidas"),
    partida_id("partida_id"),
    referencia_id("referencia_id"),
    asignacion_documentos_id("asignacion_documentos_id"),
    master_producto_id("master_producto_id"),
    clave("clave"),
    descripcion("descripcion"),
    descripcion_ecommerce("descripcion_ecommerce"),
    descripcion_cliente("descripcion_cliente"),
    cantidad("cantidad"),
    fecha_entrega("fecha_entrega"),
    /**
     * Non-delivery fields are the date and the cause text here, with the cause id and photo listed
     * near the end as causa_noentrega_id and foto_no_entrega.
     */
    fecha_no_entrega("fecha_no_entrega"),
    causa_noentrega("causa_noentrega"),
    material_incompleto("material_incompleto"),
    confirmacion("confirmacion"),
    comentarios("comentarios"),
    color("color"),
    color_codigo("color_codigo"),
    imagen("imagen"),
    checked_almacen("checked_almacen"),
    documento("documento"),
    unixtime_almacen("unixtime_almacen"),
    syncronized_aceptado("syncronized_aceptado"),
    checked_cliente("checked_cliente"),
    unixtime_cliente("unixtime_cliente"),
    posicion("posicion"),
    foto("foto"),
    fecha_creado("fecha_creado"),
    /**
     * Aceptado and entregado each pair with a unixtime column and a syncronized column.
     */
    aceptado("aceptado"),
    unixtime_aceptado("unixtime_aceptado"),
    entregado("entregado"),
    syncronized_entregado("syncronized_entregado"),
    unixtime_entregado("unixtime_entregado"),
    causa_noentrega_id("causa_noentrega_id"),
    foto_no_entrega("foto_no_entrega");


}
