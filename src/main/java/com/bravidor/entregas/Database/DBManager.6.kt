package com.bravidor.entregas.Database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.Causa
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import java.util.Calendar

// Local database helper. These members write and update signature, photo and
// delivery-status records of the partidas of a route.
class DBManager : SQLiteOpenHelper {

    private var context: Context? = null

    /* ---------------------------------------------------------------------------------------------
    Clientes
    *///-------------------------------------------------------------------------------------------

    fun guardarFirma(lugar_entrega_id: String, id_chofer: String, cliente_id: String, cliente_clave: String, base64String: String) {

        val context = this.context ?: return
        // All five values must be non-empty; otherwise the call is only reported and nothing is
        // written, so an incomplete signature never reaches the table.
        if (lugar_entrega_id == "" || id_chofer == "" || cliente_id == "" || cliente_clave == "" || base64String == "") {
            reportToAWS("GUARDAR FIRMA EMPTY: $lugar_entrega_id, $id_chofer, $cliente_id, $cliente_clave, $base64String")
            return
        }

        // Seconds since the epoch, not milliseconds. For example, 1700000000123 ms becomes
        // 1700000000.
        val unixtime = Calendar.getInstance().timeInMillis / 1000

        val values = ContentValues()
        values.put(EntregasEnum.unixtime_firma.value, unixtime)
        values.put(ClientesEnum.lugar_entrega_id.value, lugar_entrega_id)
        values.put(ClientesEnum.id_chofer.value, id_chofer)
        values.put(ClientesEnum.cliente_id.value, cliente_id)
        values.put(ClientesEnum.cliente_clave.value, cliente_clave)
        values.put(EntregasEnum.firma.value, base64String)
        // 0 marks the signature as pending upload. Every save, including an update, resets it so
        // the latest signature is sent again.
        values.put(EntregasEnum.syncronized.value, 0)
        val query = "SELECT * FROM " + EntregasEnum.table.value + " WHERE " +
                ClientesEnum.lugar_entrega_id.value + " = ? AND " +
                ClientesEnum.id_chofer.value + " = ? AND " +
                ClientesEnum.cliente_id.value + " = ? AND " +
                ClientesEnum.cliente_clave.value + " = ? AND " +
                ClientesEnum.id_chofer.value + " = ?;"
        // The fifth argument is the driver id stored in preferences, so the same args array binds
        // all five placeholders of both the select and the update below.
        val args = arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, "${Usuario.getValue(context, PrefsEnum.id_chofer)}")
        val cursor = this.readableDatabase.rawQuery(query, args)

        // Zero matching rows means this client and place have no signature yet, so a new row is
        // inserted. Otherwise the existing row is overwritten with the same values, including a
        // new timestamp and a reset sync flag.
        if (cursor.count == 0){
            val insert = this.writableDatabase.insert(EntregasEnum.table.value, null, values)
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a positive
            // value counts as saved.
            if (insert > 0) {
                LogUtility.logMessage("FIRMA SAVED")
            }
            else {
                LogUtility.logMessage("FIRMA CANT BE SAVED")
            }
            reportToAWS("GUARDAR FIRMA INSERT: $insert - $query")
        }
        else {
            val update = this.writableDatabase.update(
                    EntregasEnum.table.value,
                    values,
                    ClientesEnum.lugar_entrega_id.value + " = ? AND " +
                            ClientesEnum.id_chofer.value + " = ? AND " +
                            ClientesEnum.cliente_id.value + " = ? AND " +
                            ClientesEnum.cliente_clave.value + " = ? AND " +
                            ClientesEnum.id_chofer.value + " = ?",
                    args
            )
            // update returns the number of rows changed. 0 means no row matched the where clause.
            if (update > 0) {
                LogUtility.logMessage("FIRMA UPDATED")
            }
            else {
                LogUtility.logMessage("FIRMA CANT BE UPDATED")
            }
            reportToAWS("GUARDAR FIRMA UPDATE: $update - $query")
        }

        // The cursor is closed before the database so the query result is released first.
        cursor.close()
        this.writableDatabase.close()

    }

    fun guardarPhoto(partida_id: String, asignacion_documentos_id: String, photo: String) {

        if (this.context == null) return
        // An empty partida_id skips the write entirely. An empty asignacion_documentos_id is still
        // used and simply matches no row.
        if (partida_id.length != 0) {

            val unixtime = Calendar.getInstance().timeInMillis / 1000

            val values = ContentValues()
            // Setting the aceptado sync flag to false queues the photo with the aceptado data for
            // the next upload.
            values.put(PartidasEnum.syncronized_aceptado.value, false)
            values.put(PartidasEnum.unixtime_aceptado.value, unixtime)
            values.put(PartidasEnum.foto.value, photo)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id))
            if (update > 0) {
                LogUtility.logMessage("Guardar foto partida update $update")
                // The row is read back by partida_id alone, only to log the stored photo.
                val select = "SELECT * FROM partidas WHERE partida_id = ?"
                val cursor = this.readableDatabase.rawQuery(select, arrayOf(partida_id))
                // Reading by partida_id alone can match rows from other asignaciones; moveToFirst
                // picks whichever comes first.
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    val partida = Partida(cursor)
                    LogUtility.logMessage("Base64Photo: ${partida.foto}")
                }
                cursor.close()
            }
            else {
                LogUtility.logMessage("Error Guardar foto partida update $update")
            }
            this.writableDatabase.close()
        }
    }


    /**
     * Records acceptance of one partida, timestamps it and marks the aceptado group as
     * unsynchronized. A row is matched only when both ids match.
     */
    fun checkPartidaAceptado(partida_id: String, asignacion_documentos_id: String, aceptado: Boolean) {

        if (this.context == null) return
        if (partida_id.length != 0) {

            val unixtime = Calendar.getInstance().timeInMillis / 1000

            val values = ContentValues()
            values.put(PartidasEnum.aceptado.value, aceptado)
            values.put(PartidasEnum.syncronized_aceptado.value, false)
            values.put(PartidasEnum.unixtime_aceptado.value, unixtime)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id)).toLong()
            val insertStatus = when {
                update < 0 -> { /* Error */ -1 }
                update == 0.toLong() -> { /* No change */ 0 }
                else -> { /* Insert/Update success */ 1 }
            }
            this.writableDatabase.close()
        }
    }

    /**
     * Only the confirmacion text changes here. No sync flag or timestamp is touched, so this alone
     * does not queue the row for upload.
     */
    fun setConfimacion(partida_id: String, asignacion_documentos_id: String, confirmacion: String) {

        if (this.context == null) return
        if (partida_id.length != 0) {
            val values = ContentValues()
            values.put(PartidasEnum.confirmacion.value, confirmacion)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                    PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id)).toLong()
            val insertStatus = when {
                update < 0 -> { /* Error */ -1 }
                update == 0.toLong() -> { /* No change */ 0 }
                else -> { /* Insert/Update success */ 1 }
            }
            this.writableDatabase.close()
        }
    }

    /**
     * A delivery date marks the entregado group as unsynchronized. No timestamp column is written
     * here.
     */
    fun setFechaEntrega(partida_id: String, asignacion_documentos_id: String, fecha_entrega: String) {

        if (this.context == null) return
        if (partida_id.length != 0) {
            val values = ContentValues()
            values.put(PartidasEnum.fecha_entrega.value, fecha_entrega)
            values.put(PartidasEnum.syncronized_entregado.value, false)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id)).toLong()
            val insertStatus = when {
                update < 0 -> { /* Error */ -1 }
                update == 0.toLong() -> { /* No change */ 0 }
                else -> { /* Insert/Update success */ 1 }
            }
            this.writableDatabase.close()
        }
    }

    /**
     * This works like setFechaEntrega but fills fecha_no_entrega. Both share the entregado sync
     * flag.
     */
    fun setFechaNoEntrega(partida_id: String, asignacion_documentos_id: String, fecha_no_entrega: String) {

        if (this.context == null) return
        if (partida_id.length != 0) {
            val values = ContentValues()
            values.put(PartidasEnum.fecha_no_entrega.value, fecha_no_entrega)
            values.put(PartidasEnum.syncronized_entregado.value, false)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id)).toLong()
            val insertStatus = when {
                update < 0 -> { /* Error */ -1 }
                update == 0.toLong() -> { /* No change */ 0 }
                else -> { /* Insert/Update success */ 1 }
            }
            this.writableDatabase.close()
        }
    }

    /**
     * The entregado flag and its unixtime are written together, so the sync side sees when the
     * state last changed.
     */
    fun checkPartidaEntregado(partida_id: String, asignacion_documentos_id: String, entregado: Boolean) {

        if (this.context == null) return
        if (partida_id.length != 0) {

            val unixtime = Calendar.getInstance().timeInMillis / 1000

            val values = ContentValues()
            values.put(PartidasEnum.entregado.value, entregado)
            values.put(PartidasEnum.syncronized_entregado.value, false)
            values.put(PartidasEnum.unixtime_entregado.value, unixtime)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id)).toLong()
            val insertStatus = when {
                update < 0 -> { /* Error */ -1 }
                update == 0.toLong() -> { /* No change */ 0 }
                else -> { /* Insert/Update success */ 1 }
            }

            this.writableDatabase.close()
        }
    }

    /**
     * The almacen check uses the aceptado sync flag and its own unixtime_almacen column.
     */
    fun checkPartidaAlmacen(partida_id: String, asignacion_documentos_id: String, checked_almacen: Boolean) {

        if (this.context == null) return
        if (partida_id.length != 0) {

            val unixtime = Calendar.getInstance().timeInMillis / 1000

            val values = ContentValues()
            values.put(PartidasEnum.checked_almacen.value, checked_almacen)
            values.put(PartidasEnum.syncronized_aceptado.value, false)
            values.put(PartidasEnum.unixtime_almacen.value, unixtime)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id)).toLong()
            val insertStatus = when {
                update < 0 -> { /* Error */ -1 }
                update == 0.toLong() -> { /* No change */ 0 }
                else -> { /* Insert/Update success */ 1 }
            }
            this.writableDatabase.close()
        }
    }

    /**
     * Storing a non-delivery cause also clears checked_cliente and stamps unixtime_cliente, so a
     * previous client check is undone.
     */
    fun setPartidaCausaNoEntrega(partida_id: String, asignacion_documentos_id: String, causa: Causa) {

        if (this.context == null) return
        if (partida_id.length != 0) {

            val unixtime = Calendar.getInstance().timeInMillis / 1000

            val values = ContentValues()
            // Both the cause id and its description are copied into the row, so the text stays
            // readable without a lookup.
            values.put(PartidasEnum.causa_noentrega_id.value, causa.causa_noentrega_id)
            values.put(PartidasEnum.causa_noentrega.value, causa.descripcion)
            values.put(PartidasEnum.checked_cliente.value, false)
            values.put(PartidasEnum.syncronized_entregado.value, false)
            values.put(PartidasEnum.unixtime_cliente.value, unixtime)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id)).toLong()
            val insertStatus = when {
                update < 0 -> { /* Error */ -1 }
                update == 0.toLong() -> { /* No change */ 0 }
                else -> { /* Insert/Update success */ 1 }
            }
            this.writableDatabase.close()

            LogUtility.logMessage("Set causa no entrega to partida $update")
        }
    }

    /**
     * The client check shares the entregado sync flag with the delivery fields.
     */
    fun checkPartidaCliente(partida_id: String, asignacion_documentos_id: String, checked_cliente: Boolean) {

        if (this.context == null) return
        if (partida_id.length != 0) {

            val unixtime = Calendar.getInstance().timeInMillis / 1000

            val values = ContentValues()
            values.put(PartidasEnum.checked_cliente.value, checked_cliente)
            values.put(PartidasEnum.syncronized_entregado.value, false)
            values.put(PartidasEnum.unixtime_cliente.value, unixtime)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id))
            // Zero rows updated means no row has this pair of ids. The ids and value are logged to
            // Crashlytics, since the caller receives no result.
            if (update <= 0) {
                Crashlytics.log("CheckPartidaClienteError: $partida_id, $asignacion_documentos_id, $checked_cliente")
            }
            this.writableDatabase.close()
        }
    }

}
