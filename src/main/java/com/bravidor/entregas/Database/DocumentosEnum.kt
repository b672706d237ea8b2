/*
 * Holds the documentos table name under the entry table and its column names as strings, most of
 * them identical to the entry name.
 */
package com.bravidor.entregas.Database

enum class DocumentosEnum(val value: String) {
    table("documentos"),
    folio("folio"),
    almacen_id("almacen_id"),
    referencia_id("referencia_id"),
    documento("documento"),
    tipo_documento("tipo_documento"),
    tipo("tipo"),
    fecha_asignacion("fecha_asignacion"),
    fecha("fecha"),
    checked_almacen("checked_almacen"),
    unixtime_almacen("unixtime_almacen"),
    /**
     * Entry and column names differ here and at syncronized_cliente, which stores
     * syncronized_entregado.
     */
    syncronized_almacen("syncronized_aceptado"),
    checked_cliente("checked_cliente"),
    unixtime_cliente("unixtime_cliente"),
    syncronized_cliente("syncronized_entregado"),
    posicion("posicion"),
    fecha_creado("fecha_creado"),
    cliente_id("cliente_id"),
    lugar_entrega_id("lugar_entrega_id");

}
