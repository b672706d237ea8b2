/*
 * Models one client entry, identified by lugar_entrega_id, id_chofer, cliente_id and
 * cliente_clave, and its documents with their partidas. An instance is built empty, from a
 * database cursor row, or from a JSON object. The guardar methods pass that four-part key and a
 * value to Constants.dbManager, and the cargar methods read values back into fields through the
 * same key. The computed properties walk documentos and each document's partidas to count or check
 * flags, so they reflect whatever was loaded last.
 */
package com.bravidor.entregas.ModelDB.Items

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.Database.ClientesEnum
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility

import org.json.JSONArray
import org.json.JSONObject

class Cliente {
    var lugar_entrega_id: String = ""
    var id_chofer: String = ""
    var camion_id: String = ""
    var placa_transporte: String = ""
    var cliente_id: String = ""
    var cliente_clave: String = ""
    var cliente: String = ""
    var direccion: String = ""
    /**
     * Filled only by the JSON constructor; the cursor constructor leaves it empty, so the counts
     * and the isAceptada/isEntregada checks see no partidas for cursor-built instances.
     */
    var documentos: ArrayList<Documento> = arrayListOf()
    var nombre_firma: String = ""
    var ruta_id: String = ""
    var posicion: Int = 0

    var lat: Double = 0.0
    var lng: Double = 0.0

    /**
     * Overwritten by cargar_enruta and written out by guardar_enruta, so set it before saving.
     */
    var en_ruta: Boolean = false

    /**
     * Set only by cargarFirma.
     */
    var bitmap: Bitmap? = null

    constructor()

    /**
     * Each column is read only if the cursor has it, so a query that selects fewer columns leaves
     * those fields as "" or 0.0 instead of looking up a missing column index.
     */
    constructor(cursor: Cursor){
        lugar_entrega_id = if (cursor.columnNames.contains(ClientesEnum.lugar_entrega_id.value)) cursor.getString(cursor.getColumnIndex(ClientesEnum.lugar_entrega_id.value)) else ""
        id_chofer = if (cursor.columnNames.contains(ClientesEnum.id_chofer.value)) cursor.getString(cursor.getColumnIndex(ClientesEnum.id_chofer.value)) else ""
        camion_id = if (cursor.columnNames.contains(ClientesEnum.camion_id.value)) cursor.getString(cursor.getColumnIndex(ClientesEnum.camion_id.value)) else ""
        placa_transporte = if (cursor.columnNames.contains(ClientesEnum.placa_transporte.value)) cursor.getString(cursor.getColumnIndex(ClientesEnum.placa_transporte.value)) else ""
        cliente_id = if (cursor.columnNames.contains(ClientesEnum.cliente_id.value)) cursor.getString(cursor.getColumnIndex(ClientesEnum.cliente_id.value)) else ""
        cliente_clave = if (cursor.columnNames.contains(ClientesEnum.cliente_clave.value)) cursor.getString(cursor.getColumnIndex(ClientesEnum.cliente_clave.value)) else ""
        cliente = if (cursor.columnNames.contains(ClientesEnum.cliente.value)) cursor.getString(cursor.getColumnIndex(ClientesEnum.cliente.value)) else ""
        direccion = if (cursor.columnNames.contains(ClientesEnum.direccion.value)) cursor.getString(cursor.getColumnIndex(ClientesEnum.direccion.value)) else ""

        if (cursor.columnNames.contains(ClientesEnum.lat.value)) {
            // Coordinates are read as text and parsed: "19.43" gives 19.43, while null or
            // unparsable text such as "abc" gives 0.0.
            lat = cursor.getString(cursor.getColumnIndex(ClientesEnum.lat.value))?.toDoubleOrNull() ?: 0.0
        }

        if (cursor.columnNames.contains(ClientesEnum.lng.value)) {
            lng = cursor.getString(cursor.getColumnIndex(ClientesEnum.lng.value))?.toDoubleOrNull() ?: 0.0
        }
    }

    constructor(dictionary: JSONObject) : super() {
        // A key that is missing or holds a non-string value gives "": {"cliente_id": 42} leaves
        // cliente_id as "".
        lugar_entrega_id = if (dictionary.has("lugar_entrega_id")) dictionary["lugar_entrega_id"] as? String ?: "" else ""
        id_chofer = if (dictionary.has("id_chofer")) dictionary["id_chofer"] as? String ?: "" else ""
        camion_id = if (dictionary.has("camion_id")) dictionary["camion_id"] as? String ?: "" else ""
        placa_transporte = if (dictionary.has("placa_transporte")) dictionary["placa_transporte"] as? String ?: "" else ""
        cliente_id = if (dictionary.has("cliente_id")) dictionary["cliente_id"] as? String ?: "" else ""
        cliente_clave = if (dictionary.has("cliente_clave")) dictionary["cliente_clave"] as? String ?: "" else ""
        cliente = if (dictionary.has("cliente")) dictionary["cliente"] as? String ?: "" else ""
        direccion = if (dictionary.has("direccion")) dictionary["direccion"] as? String ?: "" else ""

        // Only a JSON number that is already a Double passes this cast; a string such as "19.43"
        // fails it and leaves 0.0 here.
        lat = if (dictionary.has("lat")) dictionary["lat"] as? Double ?: 0.0 else 0.0
        lng = if (dictionary.has("lng")) dictionary["lng"] as? Double ?: 0.0 else 0.0

        // Coordinates may also arrive as strings
        if (lat == 0.0) {
            // Example: {"lat": "19.43", "lng": "-99.1"} gives 0.0 from the cast above, so both are
            // re-read here as 19.43 and -99.1.
            lat = (if (dictionary.has("lat")) dictionary["lat"] as? String ?: "0.0" else "0.0").toDoubleOrNull() ?: 0.0
            lng = (if (dictionary.has("lng")) dictionary["lng"] as? String ?: "0.0" else "0.0").toDoubleOrNull() ?: 0.0
        }

        // A missing or non-array "documentos" gives no documents, and an entry that is not an
        // object becomes a Documento built from an empty JSONObject, so the list length always
        // matches the array length.
        val jDocumentos: JSONArray = if (dictionary.has("documentos")) (dictionary["documentos"] as? JSONArray ?: JSONArray()) else JSONArray()
        for (i in 0 until jDocumentos.length()) {
            val d: JSONObject = jDocumentos.get(i) as? JSONObject ?: JSONObject()
            this.documentos.add(Documento(d))
        }
    }

    /**
     * Errors from the database call are sent to Crashlytics and the log rather than thrown, and
     * nothing is returned.
     */
    fun guardar_ruta_id(context: Context?) {
        try {
            Constants.dbManager?.let {
                it.guardar_ruta_id(
                        this.lugar_entrega_id,
                        this.id_chofer,
                        this.cliente_id,
                        this.cliente_clave,
                        Usuario.currentLat.toString(),
                        this.ruta_id)
            }
        } catch(e: Exception) {
            Crashlytics.logException(e)
            LogUtility.logMessage("Error al guardar enruta: $e")
        }
    }

    /**
     * Exceptions are caught here, so a logging failure never causes the callers' catch blocks to
     * run or their false result.
     */
    fun reportToAWSLog(context: Context?, log: String) {
        try {
            NetworkManager(context).updateDeviceAWS(log)
        } catch(e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Returns dbManager's result, null when Constants.dbManager is null because the let block does
     * not run, or false if the call throws.
     */
    fun guardar_enruta(context: Context?): Boolean? {
        return try {
            reportToAWSLog(context,"GUARDAR EN RUTA - ${this.lugar_entrega_id}, ${this.id_chofer}, ${this.cliente_id}, ${this.cliente_clave}, ${this.en_ruta}")

            Constants.dbManager?.let {
                it.enRuta(
                        context,
                        this.lugar_entrega_id,
                        this.id_chofer,
                        this.cliente_id,
                        this.cliente_clave,
                        this.en_ruta)
            }
        }
        catch(e: Exception){
            Crashlytics.logException(e)
            reportToAWSLog(context, "ERROR GUARDAR EN RUTA - ${this.lugar_entrega_id}, ${this.id_chofer}, ${this.cliente_id}, ${this.cliente_clave}, ${this.en_ruta} - ${e.toString()}")
            LogUtility.logMessage("Error al guardar enruta: $e")
            false
        }
    }

    /**
     * Stores the current Usuario.currentLat/currentLng, not this object's lat and lng; the
     * null/false return cases match guardar_enruta.
     */
    fun guardarCoordsCliente(context: Context?): Boolean? {
        return try {
            reportToAWSLog(context, "GUARDAR COORDS CLIENTE - ${this.lugar_entrega_id}, ${this.id_chofer}, ${this.cliente_id}, ${this.cliente_clave}, ${this.en_ruta}, ${Usuario.currentLat}, ${Usuario.currentLng}")

            Constants.dbManager?.let {
                it.guardarCoordsCliente(
                        context,
                        this.lugar_entrega_id,
                        this.id_chofer,
                        this.cliente_id,
                        this.cliente_clave,
                        Usuario.currentLat.toString(),
                        Usuario.currentLng.toString())
            }
        }
        catch(e: Exception){
            Crashlytics.logException(e)
            reportToAWSLog(context, "ERROR GUARDAR COORDS CLIENTE - ${this.lugar_entrega_id}, ${this.id_chofer}, ${this.cliente_id}, ${this.cliente_clave}, ${this.en_ruta}, ${Usuario.currentLat}, ${Usuario.currentLng}")
            LogUtility.logMessage("Error al guardar coords: $e")
            false
        }
    }

    /**
     * A document's folio is included when at least one of its partidas is both isAceptado and
     * checkCliente. Example: folios 10, 11 and 12 where only 10 and 12 qualify give "10,12"; if
     * none qualify, "" is saved.
     */
    fun guardarFolios(context: Context?): Boolean? {
        var folios = ""

        for (documento in this.documentos) {
            var aceptada = false
            for (partida in documento.partidas) {
                if (partida.isAceptado && partida.checkCliente) {
                    aceptada = true
                    break
                }
            }

            if (aceptada) {
                if (folios == "") folios = "${documento.folio}"
                else folios += ",${documento.folio}"
            }
        }
        return try {
            reportToAWSLog(context,"GUARDAR FOLIOS - ${this.lugar_entrega_id}, ${this.id_chofer}, ${this.cliente_id}, ${this.cliente_clave}, $folios")

            Constants.dbManager?.let {
                it.guardarFolios(
                        context,
                        this.lugar_entrega_id,
                        this.id_chofer,
                        this.cliente_id,
                        this.cliente_clave,
                        folios)
            }
        }
        catch(e: Exception){
            Crashlytics.logException(e)
            reportToAWSLog(context, "ERROR GUARDAR FOLIOS - ${this.lugar_entrega_id}, ${this.id_chofer}, ${this.cliente_id}, ${this.cliente_clave}, $folios")
            LogUtility.logMessage("Error al guardar folios: $e")
            false
        }
    }

    val documentosCount: Int get() {
        return this.documentos.size
    }

    /**
     * Sum of partidas over all documents; 0 when there are no documents.
     */
    val partidasCount: Int get() {
        var countPartidas = 0
        for (documento in this.documentos) {
            countPartidas += documento.partidas.size
        }
        return countPartidas
    }

    /**
     * Counts partidas with checkAlmacen set, whatever their checkCliente value.
     */
    val partidasAceptadasAlmacenCount: Int get() {
        var countPartidas = 0
        for (documento in this.documentos) {
            for (partida in documento.partidas) {
                if (partida.checkAlmacen) countPartidas++
            }
        }
        return countPartidas
    }

    val partidasAceptadasClienteCount: Int get() {
        var countPartidas = 0
        for (documento in this.documentos) {
            for (partida in documento.partidas) {
                // A partida counts only when the warehouse check is also set, so this count never
                // exceeds partidasAceptadasAlmacenCount.
                if (partida.checkCliente && partida.checkAlmacen) countPartidas++
            }
        }
        return countPartidas
    }

    /**
     * When Usuario.fechaEntrega is not empty, returns true without checking partidas. Otherwise it
     * is true only if every partida isAceptado, which includes the case with no documents.
     */
    val isAceptada: Boolean
        get() {
            var aceptada = true
            if (Usuario.fechaEntrega == "") {
                for (documento in this.documentos) {
                    for (partida in documento.partidas) {
                        if (!partida.isAceptado) {
                            aceptada = false
                            // This break leaves only the inner loop; the outer loop goes on, but
                            // aceptada stays false once any partida fails.
                            break
                        }
                    }
                }
            }
            return aceptada
        }

    /**
     * Same rule as isAceptada, applied to isEntregado.
     */
    val isEntregada: Boolean
        get() {
            var entregada = true
            if (Usuario.fechaEntrega == "") {
                for (documento in this.documentos) {
                    for (partida in documento.partidas) {
                        if (!partida.isEntregado) {
                            entregada = false
                            break
                        }
                    }
                }
            }
            return entregada
        }

    fun guardarFirma(base64String: String) {
        // An empty string skips the save and the log line.
        if (base64String != "") {
            try {
                Constants.dbManager?.let {
                    it.guardarFirma(
                        lugar_entrega_id,
                        id_chofer,
                        cliente_id,
                        cliente_clave,
                        base64String)
                }

                // Logged after the try block completes, which includes the case where dbManager is
                // null and nothing was saved.
                LogUtility.logMessage("Firma Guardada OK")
            } catch (e: Exception) {
                Crashlytics.logException(e)
                LogUtility.logMessage("Firma Guardada Error")
            }
        }
    }

    /**
     * Persists nombre_firma only when it is non-empty, so call it after the field is set.
     */
    fun guardarNombreFirma() {
        if (nombre_firma.isNotEmpty()) {
            try {
                Constants.dbManager?.let {
                    it.guardarNombreFirma(
                        lugar_entrega_id,
                        id_chofer,
                        cliente_id,
                        cliente_clave,
                        nombre_firma)
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * bitmap is left unchanged when dbManager is null or returns no data;
     * BitmapFactory.decodeByteArray yields null for bytes it cannot decode.
     */
    fun cargarFirma() {
        val firmaData = Constants.dbManager?.cargarFirma(
            this.lugar_entrega_id,
            this.id_chofer,
            this.cliente_id,
            this.cliente_clave)

        firmaData?.also {
            this.bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
        }
    }

    fun cargar_enruta() {
        // If Constants.dbManager is null, the `0.boolean` fallback is assigned instead of keeping
        // the current value.
        this.en_ruta = Constants.dbManager?.cargar_enruta(
            this.lugar_entrega_id,
            this.id_chofer,
            this.cliente_id,
            this.cliente_clave) ?: 0.boolean
    }

    fun cargarFirmaNombre() {
        // Resets nombre_firma to "" when dbManager is null or has no stored name.
        this.nombre_firma = Constants.dbManager?.cargarFirmaNombre(
            this.lugar_entrega_id,
            this.id_chofer,
            this.cliente_id,
            this.cliente_clave) ?: ""
    }
}
