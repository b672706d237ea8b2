package com.bravidor.entregas.Database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import java.util.ArrayList
import java.util.Calendar

/**
 * SQLite helper for the delivery data. Each client, its documents and their line items are written
 * to three tables, and lookups are scoped to the driver id held in preferences.
 */
class DBManager(var context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // Inserts or updates each client with its documents and line items; rows already synchronized
    // keep their delivery and acceptance state unless the server data says otherwise.
    fun saveClientes(clientesArray: ArrayList<Cliente>) {
        LogUtility.logMessage("Guardando clientes: " + clientesArray.size)
        try {
            val db = writableDatabase
            for (cliente in clientesArray) {
                // A client row is identified by delivery place, client id and the driver id stored
                // in preferences, not by the driver id carried in the incoming object.
                val cursor =
                    db.rawQuery(
                        "SELECT * FROM " + ClientesEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value + " = ?"
                                + " AND " + ClientesEnum.id_chofer.value + " = ?"
                                + " AND " + ClientesEnum.cliente_id.value + " = ?;",
                        arrayOf(
                            "${cliente.lugar_entrega_id}",
                            "${Usuario.getValue(context, PrefsEnum.id_chofer)}",
                            "${cliente.cliente_id}"
                        )
                    )
                if (cursor.count == 0) {
                    val cal = Calendar.getInstance()
                    // Creation time is stored in whole seconds since the epoch, for example
                    // 1,700,000,000,123 ms becomes 1,700,000,000.
                    val epochTimeFecha = cal.timeInMillis / 1000;
                    val values = ContentValues()
                    values.put(ClientesEnum.fecha_creado.value, epochTimeFecha);
                    values.put(ClientesEnum.cliente_id.value, cliente.cliente_id)
                    values.put(ClientesEnum.camion_id.value, cliente.camion_id)
                    values.put(ClientesEnum.placa_transporte.value, cliente.placa_transporte)
                    values.put(ClientesEnum.lugar_entrega_id.value, cliente.lugar_entrega_id)
                    values.put(ClientesEnum.id_chofer.value, cliente.id_chofer)
                    values.put(ClientesEnum.cliente_clave.value, cliente.cliente_clave)
                    values.put(ClientesEnum.direccion.value, cliente.direccion)
                    values.put(ClientesEnum.cliente.value, cliente.cliente)
                    // Coordinates are stored as their text form rather than as numeric columns.
                    values.put(ClientesEnum.lat.value, cliente.lat.toString())
                    values.put(ClientesEnum.lng.value, cliente.lng.toString())
                    val resp = db.insert(ClientesEnum.table.value, null, values)
                    val respuesta = if (resp < 0) -1 else if (resp == 0L) 0 else 1
                    cursor.close()
                } else {
                    cursor.close()
                    val values = ContentValues()
                    values.put(ClientesEnum.cliente_id.value, cliente.cliente_id)
                    values.put(ClientesEnum.lugar_entrega_id.value, cliente.lugar_entrega_id)
                    values.put(ClientesEnum.camion_id.value, cliente.camion_id)
                    values.put(ClientesEnum.placa_transporte.value, cliente.placa_transporte)
                    values.put(ClientesEnum.id_chofer.value, cliente.id_chofer)
                    values.put(ClientesEnum.cliente_clave.value, cliente.cliente_clave)
                    values.put(ClientesEnum.direccion.value, cliente.direccion)
                    values.put(ClientesEnum.cliente.value, cliente.cliente)
                    values.put(ClientesEnum.lat.value, cliente.lat.toString())
                    values.put(ClientesEnum.lng.value, cliente.lng.toString())
                    // The driver id is matched twice, once against the incoming value and once
                    // against the preference value. The update applies only when both match the
                    // row.
                    db.update(
                        ClientesEnum.table.value, values, ClientesEnum.lugar_entrega_id.value + " = ?"
                                + " AND " + ClientesEnum.id_chofer.value + " = ?"
                                + " AND " + ClientesEnum.cliente_id.value + " = ? AND "
                                + ClientesEnum.id_chofer.value + " = ?",
                        arrayOf(
                            "${cliente.lugar_entrega_id}",
                            "${cliente.id_chofer}",
                            "${cliente.cliente_id}",
                            "${Usuario.getValue(context, PrefsEnum.id_chofer)}"
                        )
                    )
                    cursor.close()
                }

                for (documento in cliente.documentos) {
                    // A document counts as present when folio and documento match and at least one
                    // client row exists for the current driver. The two tables are not linked by
                    // any column in this query.
                    val cursor =
                        db.rawQuery(
                            "SELECT * FROM " + DocumentosEnum.table.value + " t1, " + ClientesEnum.table.value + " t2 " +
                                    "WHERE t1." + DocumentosEnum.folio.value + " = ? AND " +
                                    "t1." + DocumentosEnum.documento.value + " = ? AND " +
                                    "t2." + ClientesEnum.id_chofer.value + " = ?;",
                            arrayOf(
                                "${documento.folio}",
                                "${documento.documento}",
                                "${Usuario.getValue(context, PrefsEnum.id_chofer)}"
                            )
                        )
                    if (cursor.count == 0) {
                        val cal = Calendar.getInstance()
                        val epochTimeFecha = cal.timeInMillis / 1000;
                        val values = ContentValues()
                        values.put(DocumentosEnum.fecha_creado.value, epochTimeFecha);
                        values.put(DocumentosEnum.folio.value, documento.folio)
                        values.put(DocumentosEnum.almacen_id.value, documento.almacen_id)
                        values.put(DocumentosEnum.referencia_id.value, documento.referencia_id)
                        values.put(DocumentosEnum.documento.value, documento.documento)
                        values.put(DocumentosEnum.tipo_documento.value, documento.tipo_documento)
                        values.put(DocumentosEnum.tipo.value, documento.tipo)
                        values.put(DocumentosEnum.fecha_asignacion.value, documento.fecha_asignacion)
                        values.put(DocumentosEnum.fecha.value, documento.fecha)
                        // The document row carries the owning client's keys, so it can later be
                        // joined back to its client.
                        values.put(ClientesEnum.cliente_id.value, cliente.cliente_id)
                        values.put(ClientesEnum.lugar_entrega_id.value, cliente.lugar_entrega_id)
                        values.put(ClientesEnum.id_chofer.value, cliente.id_chofer)
                        val resp = db.insert(DocumentosEnum.table.value, null, values)
                        val respuesta = if (resp < 0) -1 else if (resp == 0L) 0 else 1
                        cursor.close()
                    } else {
                        val values = ContentValues()
                        values.put(DocumentosEnum.folio.value, documento.folio)
                        values.put(DocumentosEnum.almacen_id.value, documento.almacen_id)
                        values.put(DocumentosEnum.referencia_id.value, documento.referencia_id)
                        values.put(DocumentosEnum.documento.value, documento.documento)
                        values.put(DocumentosEnum.tipo_documento.value, documento.tipo_documento)
                        values.put(DocumentosEnum.tipo.value, documento.tipo)
                        values.put(DocumentosEnum.fecha_asignacion.value, documento.fecha_asignacion)
                        values.put(DocumentosEnum.fecha.value, documento.fecha)
                        values.put(ClientesEnum.cliente_id.value, cliente.cliente_id)
                        values.put(ClientesEnum.lugar_entrega_id.value, cliente.lugar_entrega_id)
                        values.put(ClientesEnum.id_chofer.value, cliente.id_chofer)
                        // The existing document is updated by folio and documento only. Its client
                        // and driver columns are rewritten with the current client's values.
                        db.update(
                            DocumentosEnum.table.value.toString(),
                            values,
                            DocumentosEnum.folio.value + " = ? AND " +
                                    DocumentosEnum.documento.value + " = ?",
                            arrayOf("${documento.folio}", "${documento.documento}")
                        )
                        cursor.close()
                    }
                    for (partida in documento.partidas) {
                        // An item counts as present when partida_id and asignacion_documentos_id
                        // match and at least one client row exists for the current driver.
                        val cursor =
                            db.rawQuery("SELECT * FROM " + PartidasEnum.table.value + " t1, " + ClientesEnum.table.value + " t2 WHERE t1." + PartidasEnum.partida_id.value + " = ? AND " +
                                    "t1." + PartidasEnum.asignacion_documentos_id.value + " = ? AND " +
                                    "t2." + ClientesEnum.id_chofer.value + " = ?;",
                                arrayOf(
                                    "${partida.partida_id}",
                                    "${partida.asignacion_documentos_id}",
                                    "${Usuario.getValue(context, PrefsEnum.id_chofer)}"
                                ))
                        if (cursor.count == 0) {
                            val cal = Calendar.getInstance()
                            val epochTimeFecha = cal.timeInMillis / 1000;
                            val values = ContentValues()
                            // fecha_creado is set only on insert. Updates keep the original
                            // creation time.
                            values.put(PartidasEnum.fecha_creado.value, epochTimeFecha);
                            values.put(PartidasEnum.partida_id.value, partida.partida_id)
                            values.put(
                                PartidasEnum.asignacion_documentos_id.value,
                                partida.asignacion_documentos_id
                            )
                            values.put(PartidasEnum.master_producto_id.value, partida.master_producto_id)
                            values.put(PartidasEnum.clave.value, partida.clave)
                            values.put(PartidasEnum.descripcion.value, partida.descripcion)
                            values.put(
                                PartidasEnum.descripcion_ecommerce.value,
                                partida.descripcion_ecommerce
                            )
                            values.put(PartidasEnum.cantidad.value, partida.cantidad)
                            values.put(PartidasEnum.fecha_entrega.value, partida.fecha_entrega)
                            values.put(PartidasEnum.fecha_no_entrega.value, partida.fecha_noentrega)

                            // A non-empty fecha_noentrega means the item was already resolved on
                            // the server as not delivered, so it is stored as checked and
                            // synchronized with entregado false.
                            if (partida.fecha_noentrega.isEmpty()) {
                                values.put(PartidasEnum.checked_cliente.value, false)
                            } else {
                                values.put(PartidasEnum.checked_cliente.value, true)
                                values.put(PartidasEnum.syncronized_aceptado.value, true)
                                values.put(PartidasEnum.entregado.value, false)
                            }

                            // ContentValues keeps the last value put for a key. When fecha_entrega
                            // is present, this block overrides the entregado=false set just above
                            // for a non-delivery. When it is empty, it clears checked_cliente even
                            // if a non-delivery date set it to true.
                            if (partida.fecha_entrega.isEmpty()) {
                                values.put(PartidasEnum.checked_cliente.value, false)
                            } else {
                                values.put(PartidasEnum.checked_cliente.value, true)
                                values.put(PartidasEnum.syncronized_entregado.value, true)
                                values.put(PartidasEnum.entregado.value, true)
                            }

                            values.put(PartidasEnum.causa_noentrega.value, partida.causa_noentrega)
                            values.put(
                                PartidasEnum.material_incompleto.value,
                                partida.material_incompleto
                            )
                            values.put(PartidasEnum.confirmacion.value, partida.confirmacion)

                            // The confirmation block runs last and decides checked_cliente in
                            // every case. An accepted item with incomplete material ("1") is left
                            // unchecked for warehouse and client. Any other confirmation value
                            // marks both checks true and aceptado false.
                            if (partida.confirmacion == "1") {
                                values.put(PartidasEnum.aceptado.value, true)
                                values.put(PartidasEnum.syncronized_aceptado.value, true)
                                if (partida.material_incompleto == "1") {
                                    values.put(PartidasEnum.checked_almacen.value, false)
                                    values.put(PartidasEnum.checked_cliente.value, false)
                                } else {
                                    values.put(PartidasEnum.checked_almacen.value, true)
                                    values.put(PartidasEnum.checked_cliente.value, true)
                                }
                            } else {
                                values.put(PartidasEnum.aceptado.value, false)
                                values.put(PartidasEnum.checked_almacen.value, true)
                                values.put(PartidasEnum.checked_cliente.value, true)
                            }
                            values.put(PartidasEnum.comentarios.value, partida.comentarios)
                            values.put(PartidasEnum.color.value, partida.color)
                            values.put(PartidasEnum.color_codigo.value, partida.color_codigo)
                            values.put(PartidasEnum.imagen.value, partida.imagen)
                            // Each line item stores its parent document's folio and documento,
                            // which link the item to that document.
                            values.put(DocumentosEnum.folio.value, documento.folio)
                            values.put(DocumentosEnum.documento.value, documento.documento)
                            values.put(PartidasEnum.foto_no_entrega.value, partida.foto_no_entrega)
                            val resp = db.insert(PartidasEnum.table.value, null, values)
                            val respuesta = if (resp < 0) -1 else if (resp == 0L) 0 else 1
                            cursor.close()
                        } else {
                            val values = ContentValues()
                            values.put(PartidasEnum.master_producto_id.value, partida.master_producto_id)
                            values.put(PartidasEnum.clave.value, partida.clave)
                            values.put(PartidasEnum.descripcion.value, partida.descripcion)
                            values.put(
                                PartidasEnum.descripcion_ecommerce.value,
                                partida.descripcion_ecommerce
                            )
                            values.put(PartidasEnum.cantidad.value, partida.cantidad)

                            // The lookup joins line items to clients, so the cursor can hold
                            // several rows. Only the first row is read to decide which server
                            // fields may overwrite local state.
                            if (cursor.moveToFirst()) {
                                val partidaLocal = Partida(cursor)
                                // Server delivery dates and flags are copied only when the local
                                // row is already marked as synchronized for delivery. A null flag
                                // counts as false. Otherwise the fecha_entrega, fecha_no_entrega,
                                // entregado and checked_cliente values recorded on the device are
                                // left untouched.
                                if (partidaLocal.syncronized_entregado != null && partidaLocal.syncronized_entregado!!) {
                                    values.put(PartidasEnum.fecha_entrega.value, partida.fecha_entrega)
                                    values.put(
                                        PartidasEnum.fecha_no_entrega.value,
                                        partida.fecha_noentrega
                                    )

                                    if (partida.fecha_noentrega.isEmpty()) {
                                        values.put(PartidasEnum.checked_cliente.value, false)
                                        values.put(PartidasEnum.syncronized_entregado.value, true)
                                        values.put(PartidasEnum.entregado.value, false)
                                    } else {
                                        values.put(PartidasEnum.checked_cliente.value, true)
                                        values.put(PartidasEnum.syncronized_entregado.value, true)
                                        values.put(PartidasEnum.entregado.value, false)
                                    }

                                    // This block runs after the non-delivery block, so its values
                                    // win. If both dates are present, entregado ends true. If only
                                    // fecha_no_entrega is set, checked_cliente is reset to false
                                    // here.
                                    if (partida.fecha_entrega.isEmpty()) {
                                        values.put(PartidasEnum.checked_cliente.value, false)
                                        values.put(PartidasEnum.syncronized_entregado.value, true)
                                        values.put(PartidasEnum.entregado.value, false)
                                    } else {
                                        values.put(PartidasEnum.checked_cliente.value, true)
                                        values.put(PartidasEnum.syncronized_entregado.value, true)
                                        values.put(PartidasEnum.entregado.value, true)
                                    }
                                }

                                // Acceptance follows the same rule. Confirmation,
                                // incomplete-material and check flags from the server replace
                                // local values only when syncronized_aceptado is already true.
                                if (partidaLocal.syncronized_aceptado != null && partidaLocal.syncronized_aceptado!!) {
                                    values.put(PartidasEnum.confirmacion.value, partida.confirmacion)
                                    values.put(
                                        PartidasEnum.material_incompleto.value,
                                        partida.material_incompleto
                                    )
                                    if (partida.confirmacion == "1") {
                                        values.put(PartidasEnum.aceptado.value, true)
                                        values.put(PartidasEnum.syncronized_aceptado.value, true)
                                        if (partida.material_incompleto == "1") {
                                            values.put(PartidasEnum.checked_almacen.value, false)
                                            values.put(PartidasEnum.checked_cliente.value, false)
                                        } else {
                                            values.put(PartidasEnum.checked_almacen.value, true)
                                            values.put(PartidasEnum.checked_cliente.value, true)
                                        }
                                    } else {
                                        // A non-accepted confirmation from the server also resets
                                        // entregado to false and marks both sync flags as done,
                                        // even if a delivery was applied above.
                                        values.put(PartidasEnum.checked_almacen.value, true)
                                        values.put(PartidasEnum.checked_cliente.value, true)
                                        values.put(PartidasEnum.aceptado.value, false)
                                        values.put(PartidasEnum.entregado.value, false)
                                        values.put(PartidasEnum.syncronized_aceptado.value, true)
                                        values.put(PartidasEnum.syncronized_entregado.value, true)
                                    }
                                }
                            }

                            // These descriptive fields are always refreshed from the server,
                            // whatever the sync flags say.
                            values.put(PartidasEnum.causa_noentrega.value, partida.causa_noentrega)
                            values.put(PartidasEnum.comentarios.value, partida.comentarios)
                            values.put(PartidasEnum.color.value, partida.color)
                            values.put(PartidasEnum.color_codigo.value, partida.color_codigo)
                            values.put(PartidasEnum.imagen.value, partida.imagen)
                            // The update matches on partida_id alone. Every local row with that id
                            // receives these values, regardless of document or driver.
                            db.update(
                                PartidasEnum.table.value,
                                values,
                                PartidasEnum.partida_id.value + " = ?",
                                arrayOf("${partida.partida_id}")
                            )
                            cursor.close()
                        }
                    }
                }
            }
            db.close()
        } catch (e: Exception) {
            // Errors are logged and swallowed, so the caller gets no signal. No transaction is
            // used, so rows written before the failure stay in the database.
            Crashlytics.logException(e)
            LogUtility.logMessage("Save clientes exception : " + e.toString())
        }
    }
}
