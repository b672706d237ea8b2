package com.bravidor.entregas.Database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import java.util.ArrayList
import java.util.Calendar

/**
 * This is the SQLite helper for local delivery data: clientes, documentos, partidas and eventos.
 * Table and column names come from the enum values.
 */
class DBManager(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * This holds the last snapshot of local partidas read by saveClientesV2. It is public and is
     * replaced on every call.
     */
    var allPartidasArray: ArrayList<Partida> = ArrayList()
    private lateinit var context: Context

    @SuppressLint("Recycle")
    fun deteleAllPartidas() {
        try {
            // Any error here is swallowed. The caller cannot tell whether the rows were actually
            // removed.
            this.writableDatabase?.execSQL("DELETE FROM " + PartidasEnum.table.value + ";")
        }
        catch (e: Exception){
        }
    }

    @SuppressLint("Recycle")
    fun saveEvento(evento: Evento) {
        lateinit var cursor: Cursor
        try {
            val db = writableDatabase
            // This checks whether the event already exists. It matches on user, event type, time
            // and tipo, so saving the same event again does nothing. s_usuario is bound twice with
            // the same value.
            cursor = db.rawQuery("SELECT * FROM "
                    + EventosEnum.table.value + " WHERE "
                    + EventosEnum.s_usuario.value + " = ? AND "
                    + EventosEnum.tipo_evento_id.value + " = ? AND "
                    + EventosEnum.unix_time.value + " = ? AND "
                    + EventosEnum.s_usuario.value + " = ? AND "
                    + EventosEnum.tipo.value + " = ?"
                    + ";", arrayOf(evento.s_usuario.toString(), evento.tipo_evento_id.toString(),
                    evento.unix_time.toString(), evento.s_usuario.toString(), evento.tipo.toString()))

            // The insert happens only when no matching row was found, so this method never updates
            // an existing event.
            if (cursor.count == 0) { // primera vez que guarda el evento

                val values = ContentValues().apply {
                    put(EventosEnum.s_usuario.value, evento.s_usuario)
                    put(EventosEnum.tipo_evento_id.value, evento.tipo_evento_id)
                    put(EventosEnum.almacen_id.value, evento.almacen_id)
                    put(EventosEnum.id_chofer.value, evento.id_chofer)
                    put(EventosEnum.unix_time.value, evento.unix_time)
                    // id_chofer is put twice with the same value, so the second put has no effect
                    // on the row.
                    put(EventosEnum.id_chofer.value, evento.id_chofer)
                    put(EventosEnum.lat.value, evento.lat.toString())
                    put(EventosEnum.lng.value, evento.lng.toString())
                    put(EventosEnum.lat_pin.value, evento.lat_pin.toString())
                    put(EventosEnum.lng_pin.value, evento.lng_pin.toString())
                    put(EventosEnum.observa.value, evento.observa)
                    put(EventosEnum.syncronized.value, evento.syncronized)
                    put(EventosEnum.syncronized_unix_time.value, evento.syncronized_unix_time)
                    put(EventosEnum.tipo.value, evento.tipo)
                }

                val newRowId: Long? = db?.insert(EventosEnum.table.value, null, values)
                // insert returns -1 on failure. Anything above zero is the new row id and is
                // logged together with the event fields.
                if (newRowId!! > 0) {
                    LogUtility.logMessage("Evento guardado _id: " + newRowId
                            + ", " + evento.s_usuario
                            + ", " + evento.tipo_evento_id
                            + ", " + evento.almacen_id
                            + ", " + evento.id_chofer
                            + ", " + evento.unix_time
                            + ", " + evento.lat_pin
                            + ", " + evento.lng_pin
                            + ", " + evento.lat
                            + ", " + evento.lng
                            + ", " + evento.observa
                    )
                } else {
                    LogUtility.logMessage("Error al guardar evento: " + newRowId)
                }

                cursor.close()
            }
        } catch (ex: Exception) {
            // Errors are only logged, so a failed save looks the same to the caller as a duplicate
            // that was skipped.
            LogUtility.logMessage("Exception: " + ex.toString())
        }
    }


    @SuppressLint("Recycle")
    fun saveClientesV2(clientesArray: ArrayList<Cliente>) {
        lateinit var cursor: Cursor

        //get allLocalPartidas
        allPartidasArray = getAllPartidas()
        LogUtility.logMessage("DBManager allLocalPartidas: " + allPartidasArray.size)

        // This count is only used for the log line that follows.
        var newRemotePartidas = 0
        clientesArray.forEach {
            val documentos = it.documentos
            documentos.forEach { newRemotePartidas += it.partidas.size }
        }
        LogUtility.logMessage("DBManager newRemotePartidas: " + newRemotePartidas)

        // Partidas are always rebuilt from scratch. The table is emptied here, so every partida
        // further down is inserted and never updated.
        deteleAllPartidas()
        // This is read back only to log how many partidas are left after the delete.
        val allLocalPartidasAfter = getAllPartidas()
        LogUtility.logMessage("DBManager allLocalPartidasAfter: " + allLocalPartidasAfter.size)

        // These writes are not wrapped in a transaction. An exception stops the loop and leaves
        // the rows written so far, with the partidas table already emptied.
        try {

            val db = writableDatabase

            clientesArray.forEach {
                val cliente = it

                var query = "SELECT * FROM "
                        + ClientesEnum.table.value + " WHERE "
                        + ClientesEnum.lugar_entrega_id.value + " = ? AND "
                        + ClientesEnum.id_chofer.value + " = ? AND "
                        + ClientesEnum.cliente_id.value + " = ?"
                        + ";"

                // The lookup matches on the driver id stored in preferences, not on the id_chofer
                // carried by the incoming cliente.
                cursor = db.rawQuery(query, arrayOf(it.lugar_entrega_id.toString(),
                        Usuario.getValue(context, PrefsEnum.id_chofer).toString(), it.cliente_id.toString()))

                if (cursor!!.count == 0) {

                    val calendar = Calendar.getInstance()
                    // Creation time is stored in whole seconds. For example, 1700000000123 ms
                    // becomes 1700000000.
                    val time = calendar.timeInMillis / 1000

                    val values = ContentValues().apply {
                        put(ClientesEnum.fecha_creado.value, time)
                        put(ClientesEnum.cliente_id.value, it.cliente_id)
                        put(ClientesEnum.camion_id.value, it.camion_id)
                        put(ClientesEnum.placa_transporte.value, it.placa_transporte)
                        put(ClientesEnum.lugar_entrega_id.value, it.lugar_entrega_id)
                        put(ClientesEnum.id_chofer.value, it.id_chofer)
                        put(ClientesEnum.cliente_clave.value, it.cliente_clave)
                        put(ClientesEnum.direccion.value, it.direccion)
                        put(ClientesEnum.cliente.value, it.cliente)
                        put(ClientesEnum.lat.value, it.lat.toString())
                        put(ClientesEnum.lng.value, it.lng.toString())
                    }

                    val newRowId: Long? = db?.insert(ClientesEnum.table.value, null, values)
                    // This maps the insert result to -1 when insert failed, 0 for a zero row id
                    // and 1 for any positive row id.
                    val newRowId_Status: Int? = if (newRowId!!.compareTo(0) < 0) -1 else if (newRowId == 0L) 0 else 1

                    cursor.close()
                } else {

                    val values = ContentValues().apply {
                        put(ClientesEnum.cliente_id.value, it.cliente_id)
                        put(ClientesEnum.lugar_entrega_id.value, it.lugar_entrega_id)
                        put(ClientesEnum.camion_id.value, it.camion_id)
                        put(ClientesEnum.placa_transporte.value, it.placa_transporte)
                        put(ClientesEnum.id_chofer.value, it.id_chofer)
                        put(ClientesEnum.cliente_clave.value, it.cliente_clave)
                        put(ClientesEnum.direccion.value, it.direccion)
                        put(ClientesEnum.cliente.value, it.cliente)
                        put(ClientesEnum.lat.value, it.lat.toString())
                        put(ClientesEnum.lng.value, it.lng.toString())
                    }

                    // The selection compares id_chofer twice: once with the incoming cliente's
                    // value and once with the stored driver id. A row is updated only when the two
                    // are equal.
                    val selection: String = ClientesEnum.lugar_entrega_id.value + " = ? AND "+
                            ClientesEnum.id_chofer.value + " = ? AND "+
                            ClientesEnum.cliente_id.value + " = ? AND "+
                            ClientesEnum.id_chofer.value + " = "+Usuario.getValue(context, PrefsEnum.id_chofer)


                    db.update(
                            ClientesEnum.table.value,
                            values,
                            selection,
                            arrayOf(it.lugar_entrega_id.toString(), it.id_chofer.toString(), it.cliente_id.toString()))

                    cursor.close()
                }

                // save documentos por cliente
                val documentos = it.documentos

                documentos.forEach {
                    val documento = it

                    cursor = db.rawQuery("SELECT * FROM "
                            + DocumentosEnum.table.value + " t1, "
                            + ClientesEnum.table.value + " t2 WHERE "
                            + "t1." + DocumentosEnum.folio.value + " = ? AND "
                            + "t1." + DocumentosEnum.documento.value + " = ? AND "
                            + "t2." + ClientesEnum.id_chofer.value + " = "+Usuario.getValue(context, PrefsEnum.id_chofer)
                            + ";", arrayOf(it.folio.toString(), it.documento.toString()))


                    // documento nuevo: se inserta
                    if (cursor!!.count == 0) {

                        val calendar = Calendar.getInstance()
                        val time = calendar.timeInMillis / 1000

                        val values = ContentValues().apply {
                            put(DocumentosEnum.fecha_creado.value, time)
                            put(DocumentosEnum.folio.value, it.folio)
                            put(DocumentosEnum.almacen_id.value, it.almacen_id)
                            put(DocumentosEnum.referencia_id.value, it.referencia_id)
                            put(DocumentosEnum.documento.value, it.documento)
                            put(DocumentosEnum.tipo_documento.value, it.tipo_documento)
                            put(DocumentosEnum.tipo.value, it.tipo)
                            put(DocumentosEnum.fecha_asignacion.value, it.fecha_asignacion)
                            put(DocumentosEnum.fecha.value, it.fecha)

                            // Each documento row keeps the cliente key fields so it can be linked
                            // back to its cliente.
                            put(ClientesEnum.cliente_id.value, cliente.cliente_id)
                            put(ClientesEnum.lugar_entrega_id.value, cliente.lugar_entrega_id)
                            put(ClientesEnum.id_chofer.value, cliente.id_chofer)
                        }

                        val newRowId: Long? = db?.insert(DocumentosEnum.table.value, null, values)
                        val newRowId_Status: Int? = if (newRowId!!.compareTo(0) < 0) -1 else if (newRowId == 0L) 0 else 1

                        cursor.close()

                    } else {

                        val values = ContentValues().apply {
                            put(DocumentosEnum.folio.value, it.folio)
                            put(DocumentosEnum.almacen_id.value, it.almacen_id)
                            put(DocumentosEnum.referencia_id.value, it.referencia_id)
                            put(DocumentosEnum.documento.value, it.documento)
                            put(DocumentosEnum.tipo_documento.value, it.tipo_documento)
                            put(DocumentosEnum.tipo.value, it.tipo)
                            put(DocumentosEnum.fecha_asignacion.value, it.fecha_asignacion)
                            put(DocumentosEnum.fecha.value, it.fecha)

                            put(ClientesEnum.cliente_id.value, cliente.cliente_id)
                            put(ClientesEnum.lugar_entrega_id.value, cliente.lugar_entrega_id)
                            put(ClientesEnum.id_chofer.value, cliente.id_chofer)
                        }

                        // Documentos are matched on folio and documento alone, so the update
                        // touches every row with that pair.
                        val selection: String = DocumentosEnum.folio.value + " = ? AND "+
                                DocumentosEnum.documento.value + " = ?"

                        db.update(
                                DocumentosEnum.table.value.toString(),
                                values,
                                selection,
                                arrayOf(it.folio.toString(), it.documento.toString())
                        )
                        cursor.close()
                    }

                    // save partidas por documentos

                    val partidas = it.partidas

                    partidas.forEach {

                        var partida = it
                        // use localPartida while it is not fully synchronized
                        val localPartida: Partida? = allPartidasArray.findLast { partida -> it.asignacion_documentos_id == partida.asignacion_documentos_id }
                        // Local state is kept over the server copy while either sync flag is still
                        // false. Only a partida with both syncronized_aceptado and
                        // syncronized_entregado true takes the server values.
                        if(localPartida != null && (localPartida!!.syncronized_aceptado == false || localPartida!!.syncronized_entregado == false)){
                            partida = localPartida!!
                        }

                        val calendar = Calendar.getInstance()
                        val time = calendar.timeInMillis / 1000
                        val values = ContentValues().apply {
                            put(PartidasEnum.fecha_creado.value, time)
                            put(PartidasEnum.partida_id.value, partida.partida_id)
                            put(PartidasEnum.asignacion_documentos_id.value, partida.asignacion_documentos_id)
                            put(PartidasEnum.master_producto_id.value, partida.master_producto_id)
                            put(PartidasEnum.clave.value, partida.clave)
                            put(PartidasEnum.descripcion.value, partida.descripcion)
                            put(PartidasEnum.descripcion_ecommerce.value, partida.descripcion_ecommerce)
                            put(PartidasEnum.cantidad.value, partida.cantidad)
                            put(PartidasEnum.fecha_entrega.value, partida.fecha_entrega)
                            put(PartidasEnum.fecha_no_entrega.value, partida.fecha_noentrega)

                            // A later put of the same key in ContentValues replaces an earlier
                            // one, so the order of these blocks decides the result.
                            // checked_cliente is first set from fecha_noentrega, then from
                            // fecha_entrega, and the confirmacion block sets it a third time. For
                            // example, confirmacion "1", material_incompleto "1" and a non-empty
                            // fecha_entrega end with checked_cliente false.
                            if(partida.fecha_noentrega.isEmpty()) {
                                put(PartidasEnum.checked_cliente.value, false)
                            }else {
                                put(PartidasEnum.checked_cliente.value, true)
                                put(PartidasEnum.syncronized_aceptado.value, true)
                                put(PartidasEnum.entregado.value, false)
                            }
                            // If both dates are non-empty, entregado ends up true, because this
                            // block runs after the no-entrega block.
                            if(partida.fecha_entrega.isEmpty()) {
                                put(PartidasEnum.checked_cliente.value, false)
                            }else {
                                put(PartidasEnum.checked_cliente.value, true)
                                put(PartidasEnum.syncronized_entregado.value, true)
                                put(PartidasEnum.entregado.value, true)
                            }

                            put(PartidasEnum.causa_noentrega.value, partida.causa_noentrega)
                            put(PartidasEnum.material_incompleto.value, partida.material_incompleto)
                            put(PartidasEnum.confirmacion.value, partida.confirmacion)

                            // confirmacion and material_incompleto are compared with the string
                            // "1". Any other value, including an empty string, takes the
                            // not-accepted branch, which marks both checks true.
                            if(partida.confirmacion == "1"){
                                put(PartidasEnum.aceptado.value, true)
                                put(PartidasEnum.syncronized_aceptado.value, true)

                                if(partida.material_incompleto == "1"){
                                    put(PartidasEnum.checked_almacen.value, false)
                                    put(PartidasEnum.checked_cliente.value, false)
                                }else {
                                    put(PartidasEnum.checked_almacen.value, true)
                                    put(PartidasEnum.checked_cliente.value, true)
                                }
                            }else {
                                put(PartidasEnum.aceptado.value, false)
                                put(PartidasEnum.checked_almacen.value, true)
                                put(PartidasEnum.checked_cliente.value, true)
                            }

                            put(PartidasEnum.comentarios.value, partida.comentarios)
                            put(PartidasEnum.color.value, partida.color)
                            put(PartidasEnum.color_codigo.value, partida.color_codigo)
                            put(PartidasEnum.imagen.value, partida.imagen)

                            // Each partida stores folio and documento so it can be tied back to
                            // its documento row.
                            put(DocumentosEnum.folio.value, documento.folio)
                            put(DocumentosEnum.documento.value, documento.documento)

                            put(PartidasEnum.foto_no_entrega.value, partida.foto_no_entrega)
                        }

                        val newRowId: Long? = db?.insert(PartidasEnum.table.value, null, values)
                        val newRowId_Status: Int? = if (newRowId!!.compareTo(0) < 0) -1 else if (newRowId == 0L) 0 else 1

                    }
                }
            }
            // The helper's database is closed once the whole batch is done. A later
            // writableDatabase call opens it again.
            db?.close()
        } catch (ex: Exception) {
            // Failures are reported to Crashlytics and logged. The caller gets no result telling
            // it whether the save worked.
            Crashlytics.logException(ex)
            LogUtility.logMessage("Save clientes exception : " + ex.toString())
        }
    }


}
