/*
 * Models one delivery line item that can be built empty, from a server JSON object, or from a
 * database row that may also carry joined document columns such as folio and documento. The
 * mutators update the in-memory value and write it through Constants.dbManager, keyed by
 * partida_id and asignacion_documentos_id, so both ids must be filled before any of them is
 * called. The status getters switch on Usuario.fechaEntrega. When it is empty they return the
 * locally stored flags, and otherwise they derive the answer from confirmacion,
 * material_incompleto and fecha_entrega. The file also declares two small extensions: one turns a
 * comma-separated folio list into JSON and one turns 0/1 ints into booleans.
 */
package com.bravidor.entregas.ModelDB.Items

import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.bravidor.entregas.Database.DocumentosEnum
import com.bravidor.entregas.Database.PartidasEnum
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.Causa
import com.bravidor.entregas.Utility.Constants

import org.json.JSONException
import org.json.JSONObject


/**
 * Splits on commas without trimming, so "A1,B2" becomes {"folios":["A1","B2"]} and "A1, B2" keeps
 * the leading space in " B2". An empty receiver returns the empty folios array early, and
 * JSONObject turns the list into a JSON array.
 */
val String.toFoliosJSON: String
get()
{
    var foliosJSON = """{"folios":[]}"""
    if (this == "")
    {
        return foliosJSON
    }
    val foliosArray = this.split(",")
    // split always returns at least one element, so this branch runs for every non-empty receiver.
    if (foliosArray.count() > 0)
    {
        val foliosMap = mutableMapOf<String, Any>()
        foliosMap["folios"] = mutableListOf<String>()
        for(element in foliosArray)
        {
            (foliosMap["folios"] as MutableList<String>).add(element)
        }
        foliosJSON = JSONObject(foliosMap).toString()
    }
    return foliosJSON
}

/**
 * Only exactly 1 maps to true; 0, 2 or -1 all give false.
 */
val Int.boolean: Boolean get() = this == 1


class Partida {
    var id: Long = 0
    var partida_id: String = ""
    var master_producto_id: String = ""
    var asignacion_documentos_id: String = ""
    var clave: String = ""
    var descripcion: String = ""
    var descripcion_ecommerce: String = ""
    var descripcion_cliente: String = ""
    var cantidad: String = ""
    var fecha_entrega: String = ""
    var fecha_noentrega: String = ""
    var causa_noentrega: String = ""
    var causa_noentrega_id: String = ""
    var material_incompleto: String = ""
    var confirmacion: String = ""
    var comentarios: String = ""
    var color: String = ""
    var color_codigo: String = ""
    var imagen: String = ""
    var folio: String = ""
    var documento: String = ""
    var unixtime_aceptado: String = ""
    var foto_no_entrega: String = ""
    /**
     * Holds Base64 text; the cursor constructor decodes it into bitmap.
     */
    var foto: String = "";
    var bitmap: Bitmap? = null
    /**
     * The no-arg and JSON constructors keep these defaults (checked true, aceptado and entregado
     * false). The cursor constructor replaces them, and they are read only through the status
     * getters.
     */
    private var checked_almacen: Boolean = true
    private var checked_cliente: Boolean = true
    private var aceptado: Boolean = false
    private var entregado: Boolean = false
    /**
     * Null means the value never came from a row, because the cursor lacked the column or the
     * object was not built from a cursor.
     */
    var syncronized_aceptado: Boolean? = null
    var syncronized_entregado: Boolean? = null
    constructor(){

    }
    /**
     * A key is used only when its value is a String. For example "cantidad": 5 fails the as?
     * String cast and leaves "". folio, documento, causa_noentrega_id, unixtime_aceptado and foto
     * are not read here.
     */
    @Throws(JSONException::class)
    constructor(dictionary: JSONObject) {
        partida_id = if (dictionary.has("partida_id")) (dictionary.get("partida_id") as? String) ?: "" else ""
        master_producto_id = if (dictionary.has("master_producto_id")) (dictionary.get("master_producto_id") as? String) ?: "" else ""
        clave = if (dictionary.has("clave")) (dictionary.get("clave") as? String) ?: "" else ""
        descripcion = if (dictionary.has("descripcion")) (dictionary.get("descripcion") as? String) ?: "" else ""
        descripcion_ecommerce = if (dictionary.has("descripcion_ecommerce")) (dictionary.get("descripcion_ecommerce") as? String) ?: "" else ""
        descripcion_cliente = if (dictionary.has("descripcion_cliente")) (dictionary.get("descripcion_cliente") as? String) ?: "" else ""
        cantidad = if (dictionary.has("cantidad")) (dictionary.get("cantidad") as? String) ?: "" else ""
        fecha_entrega = if (dictionary.has("fecha_entrega")) (dictionary.get("fecha_entrega") as? String) ?: "" else ""
        fecha_noentrega = if (dictionary.has("fecha_noentrega")) (dictionary.get("fecha_noentrega") as? String) ?: "" else ""
        causa_noentrega = if (dictionary.has("causa_noentrega")) (dictionary.get("causa_noentrega") as? String) ?: "" else ""
        material_incompleto = if (dictionary.has("material_incompleto")) (dictionary.get("material_incompleto") as? String) ?: "" else ""
        confirmacion = if (dictionary.has("confirmacion")) (dictionary.get("confirmacion") as? String) ?: "" else ""
        comentarios = if (dictionary.has("comentarios")) (dictionary.get("comentarios") as? String) ?: "" else ""
        color = if (dictionary.has("color")) (dictionary.get("color") as? String) ?: "" else ""
        color_codigo = if (dictionary.has("color_codigo")) (dictionary.get("color_codigo") as? String) ?: "" else ""
        imagen = if (dictionary.has("imagen")) (dictionary.get("imagen") as? String) ?: "" else ""
        asignacion_documentos_id = if (dictionary.has("asignacion_documentos_id")) (dictionary.get("asignacion_documentos_id") as? String) ?: "" else ""
        foto_no_entrega = if (dictionary.has("foto_no_entrega")) (dictionary.get("foto_no_entrega") as? String) ?: "" else ""
    }

    /**
     * The cursor must already be positioned on a row. The id property is never assigned here and
     * stays 0.
     */
    constructor(cursor: Cursor){

        partida_id = if(cursor.columnNames.contains(PartidasEnum.partida_id.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.partida_id.value))) ?: "" else ""
        master_producto_id = if(cursor.columnNames.contains(PartidasEnum.master_producto_id.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.master_producto_id.value))) ?: "" else ""
        clave = if(cursor.columnNames.contains(PartidasEnum.clave.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.clave.value))) ?: "" else ""
        descripcion = if(cursor.columnNames.contains(PartidasEnum.descripcion.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.descripcion.value))) ?: "" else ""
        descripcion_ecommerce = if(cursor.columnNames.contains(PartidasEnum.descripcion_ecommerce.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.descripcion_ecommerce.value))) ?: "" else ""
        descripcion_cliente = if(cursor.columnNames.contains(PartidasEnum.descripcion_cliente.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.descripcion_cliente.value))) ?: "" else ""
        cantidad =  if(cursor.columnNames.contains(PartidasEnum.cantidad.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.cantidad.value))) ?: "" else ""
        fecha_entrega = if(cursor.columnNames.contains(PartidasEnum.fecha_entrega.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.fecha_entrega.value))) ?: "" else ""
        fecha_noentrega =  if(cursor.columnNames.contains(PartidasEnum.fecha_no_entrega.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.fecha_no_entrega.value))) ?: "" else ""
        causa_noentrega =  if(cursor.columnNames.contains(PartidasEnum.causa_noentrega.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.causa_noentrega.value))) ?: "" else ""
        material_incompleto =  if(cursor.columnNames.contains(PartidasEnum.material_incompleto.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.material_incompleto.value))) ?: "" else ""
        confirmacion =  if(cursor.columnNames.contains(PartidasEnum.confirmacion.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.confirmacion.value))) ?: "" else ""
        comentarios =  if(cursor.columnNames.contains(PartidasEnum.comentarios.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.comentarios.value))) ?: "" else ""
        color = if(cursor.columnNames.contains(PartidasEnum.color.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.color.value))) ?: "" else ""
        color_codigo = if(cursor.columnNames.contains(PartidasEnum.color_codigo.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.color_codigo.value))) ?: "" else ""
        imagen = if(cursor.columnNames.contains(PartidasEnum.imagen.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.imagen.value))) ?: "" else ""
        asignacion_documentos_id = if(cursor.columnNames.contains(PartidasEnum.asignacion_documentos_id.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.asignacion_documentos_id.value))) ?: "" else ""
        foto_no_entrega = if(cursor.columnNames.contains(PartidasEnum.foto_no_entrega.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.foto_no_entrega.value))) ?: "" else ""
        unixtime_aceptado = if(cursor.columnNames.contains(PartidasEnum.unixtime_aceptado.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.unixtime_aceptado.value))) ?: "" else ""
        // These two come from DocumentosEnum column names, so they are filled only when the query
        // returns the document columns alongside the item's own.
        folio = if(cursor.columnNames.contains(DocumentosEnum.folio.value)) (cursor.getString(cursor.getColumnIndex(DocumentosEnum.folio.value))) ?: "" else ""
        documento = if(cursor.columnNames.contains(DocumentosEnum.documento.value)) (cursor.getString(cursor.getColumnIndex(DocumentosEnum.documento.value))) ?: "" else ""
        // When the column is absent the flag comes from 0.boolean, so objects built from a
        // cursor do not keep the true default declared on the property.
        checked_almacen = if(cursor.columnNames.contains(PartidasEnum.checked_almacen.value)) cursor.getInt(cursor.getColumnIndex(PartidasEnum.checked_almacen.value)).boolean else 0.boolean
        checked_cliente = if(cursor.columnNames.contains(PartidasEnum.checked_cliente.value)) cursor.getInt(cursor.getColumnIndex(PartidasEnum.checked_cliente.value)).boolean else 0.boolean
        aceptado = if(cursor.columnNames.contains(PartidasEnum.aceptado.value)) cursor.getInt(cursor.getColumnIndex(PartidasEnum.aceptado.value)).boolean else 0.boolean
        entregado = if(cursor.columnNames.contains(PartidasEnum.entregado.value)) cursor.getInt(cursor.getColumnIndex(PartidasEnum.entregado.value)).boolean else 0.boolean
        causa_noentrega_id = if(cursor.columnNames.contains(PartidasEnum.causa_noentrega_id.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.causa_noentrega_id.value))) ?: "" else ""
        // Nullable temporaries keep an absent column apart from a stored 0, so the sync flags stay
        // null rather than false when the row does not include them.
        val sincronizadoA = if(cursor.columnNames.contains(PartidasEnum.syncronized_aceptado.value)) cursor.getInt(cursor.getColumnIndex(PartidasEnum.syncronized_aceptado.value)) else null
        val sincronizadoE = if(cursor.columnNames.contains(PartidasEnum.syncronized_entregado.value)) cursor.getInt(cursor.getColumnIndex(PartidasEnum.syncronized_entregado.value)) else null
        if(sincronizadoA != null){
            syncronized_aceptado = sincronizadoA.boolean
        }
        if(sincronizadoE != null){
            syncronized_entregado = sincronizadoE.boolean
        }

        foto = if(cursor.columnNames.contains(PartidasEnum.foto.value)) (cursor.getString(cursor.getColumnIndex(PartidasEnum.foto.value)) ?: "") else ""
                                    // The photo is stored as Base64 text
                                    if(foto != ""){
                                        val ba = Base64.decode(foto, Base64.DEFAULT)
                                        (ba?.let {
                                            // decodeByteArray returns null for bytes that are not
                                            // an image, and the safe calls then leave bitmap null.
                                            BitmapFactory.decodeByteArray(
                                                it,
                                                0,
                                                it.size
                                            )
                                        } as? Bitmap)?.let {
                                            bitmap = it
                                        }
                                    }

    }
    /**
     * The local flag written here is what checkAlmacen returns only while Usuario.fechaEntrega is
     * empty; with a date set, the getter ignores it.
     */
    fun check_almacen(value: Boolean){
        checked_almacen = value
        Constants.dbManager?.checkPartidaAlmacen(partida_id, asignacion_documentos_id, value)
    }
    /**
     * Stored as the text "1" or "0" because isAceptado and checkAlmacen compare against those
     * strings.
     */
    fun setConfirmacion(value: Boolean){
        if(value){
            confirmacion = "1"
            Constants.dbManager?.setConfirmacion(partida_id, asignacion_documentos_id, confirmacion)
        }else {
            confirmacion = "0"
            Constants.dbManager?.setConfirmacion(partida_id, asignacion_documentos_id, confirmacion)
        }
    }
    /**
     * isEntregado reads this flag only while Usuario.fechaEntrega is empty.
     */
    fun setEntregado(value: Boolean){
        entregado = value
        Constants.dbManager?.checkPartidaEntregado(partida_id, asignacion_documentos_id, value)
    }
    /**
     * isAceptado reads this flag only while Usuario.fechaEntrega is empty.
     */
    fun setAceptado(value: Boolean){
        aceptado = value
        Constants.dbManager?.checkPartidaAceptado(partida_id, asignacion_documentos_id, value)
    }
    /**
     * Only the stored value changes here. The fecha_entrega field keeps its previous value, and
     * checkCliente reads that field.
     */
    fun setFechaEntrega(fecha: String){
        Constants.dbManager?.setFechaEntrega(partida_id, asignacion_documentos_id, fecha)
    }
    /**
     * Like setFechaEntrega, this only writes storage and leaves fecha_noentrega unchanged in
     * memory.
     */
    fun setFechaNoEntrega(fecha: String){
        Constants.dbManager?.setFechaNoEntrega(partida_id, asignacion_documentos_id, fecha)
    }
    val isAceptado: Boolean get() {
        // Without a user delivery date the locally stored flag applies
        if(Usuario.fechaEntrega == "") return aceptado
        // Only the exact text "0" rejects, so a blank confirmacion passes through to the material
        // check.
        if(confirmacion == "0") return false
        // Example with a date set: confirmacion "1" with material_incompleto "1" gives false,
        // while confirmacion "" with material_incompleto "0" gives true.
        return material_incompleto != "1"
    }
    val isEntregado: Boolean get() {
        if(Usuario.fechaEntrega == "") return entregado
        // Any non-empty user delivery date reports the item as delivered, whatever the stored flag
        // says.
        return true
    }
    fun check_cliente(value: Boolean){
        checked_cliente = value
        Constants.dbManager?.checkPartidaCliente(partida_id, asignacion_documentos_id, value)
    }
    /**
     * Only the description is kept in memory, so causa_noentrega_id is not updated here, while the
     * whole Causa goes to storage.
     */
    fun setCausaNoEntrega(causa: Causa){
        causa_noentrega = causa.descripcion
        Constants.dbManager?.setPartidaCausaNoEntrega(partida_id, asignacion_documentos_id, causa)
    }
    val checkAlmacen: Boolean get() {
        if(Usuario.fechaEntrega == "") return checked_almacen
        // Unlike isAceptado, this needs the exact text "1", so a blank confirmacion gives false
        // here.
        return confirmacion == "1"
    }
    val checkCliente: Boolean get() {
        if(Usuario.fechaEntrega == "") return checked_cliente
        // True as soon as fecha_entrega holds any text. Because setFechaEntrega does not touch
        // that field, the result changes only when the object is rebuilt from JSON or a row.
        return fecha_entrega != ""
    }
    fun guardarPhoto(foto: ByteArray){
    }
}
