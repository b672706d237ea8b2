package com.bravidor.entregas.Database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Documento
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import java.util.ArrayList
import java.util.Calendar

class DBManager(private var context: Context?): SQLiteOpenHelper(context, databaseEnumName, null, databaseEnumVersion) {

    fun getClientes(fecha_entrega: String): ArrayList<Cliente> {

        try {
            LogUtility.logMessage("START GET CLIENTES: " + fecha_entrega)
            var clientes: ArrayList<Cliente> = ArrayList<Cliente>()

            val db_r = readableDatabase

            // Rows are limited to the driver id stored in preferences and sorted by client name,
            // so the returned list keeps that order.
            var cursor = db_r.rawQuery("SELECT * FROM " + ClientesEnum.table.value + " WHERE " + ClientesEnum.id_chofer.value + " = ? ORDER BY " + ClientesEnum.cliente.value + " ASC;", arrayOf(Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    for (clientePos in 0..(cursor.count-1)) {
                        if (cursor.moveToPosition(clientePos)) {
                            var cliente: Cliente = Cliente(cursor)
                            // The en-ruta flag is loaded before the documents, once per cliente.
                            cliente.cargar_enruta()
                            // Documents are matched on both lugar_entrega_id and cliente_id, so
                            // one client with several delivery places gets separate documents per
                            // place.
                            val cursor_doc = db_r.rawQuery("SELECT * FROM " + DocumentosEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ?;", arrayOf(cliente.lugar_entrega_id.toString(), cliente.cliente_id.toString()))

                            if (cursor_doc.count > 0) {
                                if (cursor_doc.moveToFirst()) {
                                    for (docPos in 0..(cursor_doc.count-1)) {
                                        if (cursor_doc.moveToPosition(docPos)) {
                                            var documento = Documento(cursor_doc)

                                            var query = ""
                                            // An empty fecha_entrega keeps the AND form, which
                                            // binds "" to both date columns and so returns only
                                            // partidas that have neither a delivery nor a
                                            // non-delivery date.
                                            if (fecha_entrega == "") {
                                                query =  "SELECT * FROM " + PartidasEnum.table.value + " WHERE " +
                                                                                                                        DocumentosEnum.folio.value  + " = ? AND " +
                                                                                                                        PartidasEnum.fecha_entrega.value + " = ? AND " +
                                                                                                                        PartidasEnum.fecha_no_entrega.value + " = ?;"
                                            } else {
                                                // With a date given, a partida matches if that date
                                                // is either its delivery date or its non-delivery
                                                // date, so both delivered and undelivered items for
                                                // that day come back.
                                                query =  "SELECT * FROM " + PartidasEnum.table.value + " WHERE " +
                                                                                                                        DocumentosEnum.folio.value  + " = ? AND (" +
                                                                                                                        PartidasEnum.fecha_entrega.value + " = ? OR " +
                                                                                                                        PartidasEnum.fecha_no_entrega.value + " = ?);"
                                            }
                                            // The same date is bound twice because both query
                                            // forms have two date placeholders after the folio.
                                            val args = arrayOf(documento.folio.toString(), fecha_entrega, fecha_entrega)

                                            var cursor_partidas = db_r.rawQuery(query, args)

                                            if (cursor_partidas.count > 0) {
                                                if (cursor_partidas.moveToFirst()) {
                                                    for (partidaPos in 0..(cursor_partidas.count-1)) {
                                                        if (cursor_partidas.moveToPosition(partidaPos)) {
                                                            var partida = Partida(cursor_partidas)
                                                            documento.partidas.add(partida)
                                                        }
                                                    }

                                                    // A documento is kept only if it has at least one
                                                    // matching partida, so documents with nothing for
                                                    // the requested date are dropped.
                                                    if (documento.partidas.size > 0) {
                                                        cliente.documentos.add(documento)
                                                    }
                                                }
                                            }
                                            cursor_partidas.close()
                                        }
                                    }
                                    // A cliente is kept only if at least one of its documentos
                                    // survived the partida filter.
                                    if (cliente.documentos.size > 0) {
                                        clientes.add(cliente)
                                    }
                                }
                            } else {
                                LogUtility.logMessage("DOCUMENTOS NOT FOUND")
                            }
                            cursor_doc.close()
                        } else {
                            LogUtility.logMessage("CLIENTE CANT MOVE TO POSITION")
                        }
                    }
                }
            }

            cursor.close()
            // The readable database is closed here only on the normal path; the catch branch
            // returns without closing the cursors or the database.
            db_r.close()

            LogUtility.logMessage("END GET CLIENTES fecha_entrega: " + fecha_entrega + ", count: " + clientes.size)

            return clientes
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            LogUtility.logMessage("ERROR DB: " + ex.toString())
            Crashlytics.logException(ex)
            Crashlytics.log(Log.ERROR, "DBManager GetClientes", ex.toString())
            // Any failure yields an empty list, so callers cannot tell an error apart from a
            // driver with no pending deliveries.
            return ArrayList<Cliente>()
        }
    }

    fun limpiar_rutaids() {
        try {
            // Only rows of the current driver that already have a ruta_id are candidates for
            // clearing.
            var query = "SELECT * FROM " + EntregasEnum.table.value + " WHERE " + EntregasEnum.ruta_id.value + " IS NOT NULL AND " + ClientesEnum.id_chofer.value + " = ?;"
            val cursor = readableDatabase.rawQuery(query, arrayOf(Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    for (i in 0..(cursor.count-1)) {
                        if (cursor.moveToPosition(i)) {
                            // A missing unixtime_firma reads as "" and that row is skipped,
                            // because the update below is keyed on this timestamp.
                            val unixtime: String = cursor.getString(cursor.getColumnIndex(EntregasEnum.unixtime_firma.value)) ?: ""
                            if (unixtime != "") {
                                val db_w = writableDatabase
                                val values = ContentValues()
                                // ruta_id is set to an empty string rather than NULL, so these
                                // rows still satisfy IS NOT NULL on the next run.
                                values.put(EntregasEnum.ruta_id.value, "")
                                // Every row sharing this unixtime_firma is updated, not just the
                                // current one; timestamps are whole seconds.
                                val updated = db_w.update(EntregasEnum.table.value, values, EntregasEnum.unixtime_firma.value + " = ?", arrayOf(unixtime))

                                if (updated > 0) {
                                    LogUtility.logMessage("Ruta limpiada")
                                } else {
                                    LogUtility.logMessage("Error al limpiar ruta")
                                }
                            }
                        }
                    }
                }
            }

            cursor.close()
        } catch (ex: Exception) {
            LogUtility.logMessage("Error limpiar rutas: " + ex.toString())
        }
    }

    fun cargarFirmaNombre(lugar_entrega_id: String, id_chofer: String, cliente_id: String, cliente_clave: String): String {
        var nombre_firma = ""

        try {
            // Any empty key returns "" without querying, the same value as a row with no stored
            // name.
            if (lugar_entrega_id != "" && id_chofer != "" && cliente_id != "" && cliente_clave != "") {
                // id_chofer appears twice: once bound to the argument and once to the driver id in
                // preferences, so a row is found only when both agree.
                var query = "SELECT " + EntregasEnum.nombre_firma.value + " FROM " + EntregasEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ? AND " + ClientesEnum.cliente_clave.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ?;"
                val cursor = readableDatabase.rawQuery(query, arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

                if (cursor.count > 0) {
                    if (cursor.moveToFirst()) {

                        val cols = cursor.columnNames
                        // The column check means a table without nombre_firma gives "" instead of
                        // an exception.
                        if (cols.contains(EntregasEnum.nombre_firma.value)) {
                            nombre_firma = cursor.getString(cursor.getColumnIndex(EntregasEnum.nombre_firma.value)) ?: ""
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }

        return nombre_firma
    }

    /**
     * Returns null when any key is empty, no row exists, the column is absent or the stored text
     * is empty.
     */
    fun cargarFirma(lugar_entrega_id: String, id_chofer: String, cliente_id: String, cliente_clave: String) : ByteArray? {
        var firmaByte: ByteArray? = null

        /* Loads the Base64 signature from the local database and decodes it to bytes. */
        try {
            if (lugar_entrega_id != "" && id_chofer != "" && cliente_id != "" && cliente_clave != "") {
                var query = "SELECT " + EntregasEnum.firma.value + " FROM " + EntregasEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ? AND " + ClientesEnum.cliente_clave.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ?;"
                val cursor = readableDatabase.rawQuery(query, arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

                if (cursor.count > 0) {
                    if (cursor.moveToFirst()) {

                        val cols = cursor.columnNames
                        if (cols.contains(EntregasEnum.firma.value)) {
                            val firmaEncoded = cursor.getString(cursor.getColumnIndex(EntregasEnum.firma.value)) ?: ""

                            if (firmaEncoded != "") {
                                // Base64.decode throws on malformed text; the catch below turns
                                // that into a null result.
                                firmaByte = Base64.decode(firmaEncoded, Base64.DEFAULT)
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }

        return firmaByte
    }

    /**
     * Unlike the other lookups, both id_chofer placeholders are bound to the argument, not to the
     * driver id in preferences.
     */
    fun cargar_enruta(lugar_entrega_id: String, id_chofer: String, cliente_id: String, cliente_clave: String): Boolean {



        try {
            if (lugar_entrega_id != "" && id_chofer != "" && cliente_id != "" && cliente_clave != "") {
                var query = "SELECT " + EntregasEnum.en_ruta.value + " FROM " + EntregasEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ? AND " + ClientesEnum.cliente_clave.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ?;"
                val cursor = readableDatabase.rawQuery(query, arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, id_chofer))

                if (cursor.count > 0) {
                    if (cursor.moveToFirst()) {

                        val cols = cursor.columnNames
                        if (cols.contains(EntregasEnum.en_ruta.value)) {
                            var res = cursor.getInt(cursor.getColumnIndex(EntregasEnum.en_ruta.value))
                            // The stored integer is converted by getBoolean from the model
                            // package; no row or any error gives false.
                            return com.bravidor.entregas.ModelDB.Items.getBoolean(res)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }

        return false
    }

    fun guardarNombreFirma(lugar_entrega_id: String, id_chofer: String, cliente_id: String, cliente_clave: String, nombre_firma: String) {
        // Nothing is written if the context is null or any key or the name is empty, and the
        // caller is not told.
        if (context != null && lugar_entrega_id != "" && id_chofer != "" && cliente_id != "" && cliente_clave != "" && nombre_firma != "") {
            val cal = Calendar.getInstance()
            // Seconds since the epoch, e.g. 1700000000123 ms gives 1700000000; this value is the
            // key used later by limpiar_rutaids.
            val unixTime = cal.timeInMillis / 1000

            val values = ContentValues()
            values.put(EntregasEnum.unixtime_firma.value, unixTime)
            values.put(ClientesEnum.lugar_entrega_id.value, lugar_entrega_id)
            values.put(ClientesEnum.id_chofer.value, id_chofer)
            values.put(ClientesEnum.cliente_id.value, cliente_id)
            values.put(ClientesEnum.cliente_clave.value, cliente_clave)
            values.put(EntregasEnum.nombre_firma.value, nombre_firma)
            // syncronized is reset to 0 on both insert and update, marking the row for sending
            // again.
            values.put(EntregasEnum.syncronized.value, Integer.valueOf(0))

            LogUtility.logMessage("ENTREGA UNIX: " + unixTime)

            val query = "SELECT * FROM " + EntregasEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value  + " = ? AND " + ClientesEnum.id_chofer.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ? AND " + ClientesEnum.cliente_clave.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ?;"
            val cursor = readableDatabase.rawQuery(query, arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

            // An existing row with the same keys is updated instead of inserting a duplicate; the
            // update overwrites its unixtime_firma too.
            if (cursor.count == 0) {
                val insertedId = writableDatabase.insert(EntregasEnum.table.value, null, values)
                // insert returns -1 on failure, so any positive id counts as saved.
                if (insertedId > 0) {
                    LogUtility.logMessage("NOMBRE FIRMA SAVED")
                } else {
                    LogUtility.logMessage("NOMBRE FIRMA CANT BE SAVED")
                }
            } else {
                val updated = writableDatabase.update(EntregasEnum.table.value, values, ClientesEnum.lugar_entrega_id.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ? AND " + ClientesEnum.cliente_clave.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ?", arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, Usuario.getValue(context, PrefsEnum.id_chofer).toString()))
                if (updated > 0) {
                    LogUtility.logMessage("NOMBRE FIRMA UPDATED")
                } else {
                    LogUtility.logMessage("NOMBRE FIRMA CANT BE UPDATED")
                }
            }

            cursor.close()
            // Closing the writable database after use means later calls reopen it through the
            // helper.
            writableDatabase.close()
        }
    }

}
