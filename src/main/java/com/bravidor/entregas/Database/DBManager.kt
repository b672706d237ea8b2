package com.bravidor.entregas.Database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import java.util.ArrayList

/**
 * The database version passed here is 2, which decides when onUpgrade runs. The dbVersion field
 * below does not affect it.
 */
class DBManager(context: Context) : SQLiteOpenHelper(context, "db.sqlite", null, 2) {

    var context: Context? = null
    var dbVersion: Int = 1


    private var allPartidasArray: ArrayList<Partida> = arrayListOf()

    init {
        this.context = context
    }

    /**
     * This can be called at any time to ensure the tables exist. Opening writableDatabase can
     * itself trigger onCreate or onUpgrade first.
     */
    fun createTablesInDB() {
        createTables(writableDatabase)
    }

    fun createTables(db: SQLiteDatabase?) {
        // Partidas repeats folio and documento from Documentos, so an item row carries its
        // document keys without a join.
        val partida_table: String =
                "CREATE TABLE IF NOT EXISTS " + PartidasEnum.table.value + " (" +
                        PartidasEnum.fecha_creado.value + " INT, " +
                        PartidasEnum.partida_id.value + " INT, " +
                        PartidasEnum.asignacion_documentos_id.value + " INT, " +
                        PartidasEnum.referencia_id.value + " INT, " +
                        PartidasEnum.master_producto_id.value + " INT, " +
                        PartidasEnum.clave.value + " INT, " +
                        PartidasEnum.descripcion.value + " STRING, " +
                        PartidasEnum.descripcion_ecommerce.value + " STRING, " +
                        PartidasEnum.descripcion_cliente.value + " STRING, " +
                        PartidasEnum.cantidad.value + " INT, " +
                        PartidasEnum.fecha_entrega.value + " STRING, " +
                        PartidasEnum.fecha_no_entrega.value + " STRING, " +
                        PartidasEnum.causa_noentrega.value + " STRING, " +
                        PartidasEnum.material_incompleto.value + " STRING, " +
                        PartidasEnum.confirmacion.value + " STRING, " +
                        PartidasEnum.comentarios.value + " STRING, " +
                        PartidasEnum.color.value + " STRING, " +
                        PartidasEnum.color_codigo.value + " STRING, " +
                        PartidasEnum.imagen.value + " STRING, " +
                        PartidasEnum.checked_almacen.value + " INT, " +
                        PartidasEnum.unixtime_almacen.value + " INT, " +
                        PartidasEnum.checked_cliente.value + " INT, " +
                        PartidasEnum.unixtime_cliente.value + " INT, " +
                        PartidasEnum.posicion.value + " INT, " +
                        PartidasEnum.foto.value + " STRING, " +
                        DocumentosEnum.folio.value + " INT, " +
                        DocumentosEnum.documento.value + " STRING, " +
                        PartidasEnum.aceptado.value + " INT, " +
                        PartidasEnum.entregado.value + " INT, " +
                        PartidasEnum.unixtime_aceptado.value + " INT, " +
                        PartidasEnum.syncronized_aceptado.value + " INT, " +
                        PartidasEnum.unixtime_entregado.value + " INT, " +
                        PartidasEnum.syncronized_entregado.value + " INT, " +
                        PartidasEnum.causa_noentrega_id.value + " STRING, " +
                        PartidasEnum.foto_no_entrega.value + " STRING" +
                        ");"

        val documentos_table: String =
                "CREATE TABLE IF NOT EXISTS " + DocumentosEnum.table.value + " (" +
                        DocumentosEnum.fecha_creado.value + " INT, " +
                        DocumentosEnum.folio.value + " INT, " +
                        DocumentosEnum.almacen_id.value + " INT, " +
                        DocumentosEnum.referencia_id.value + " INT, " +
                        DocumentosEnum.documento.value + " STRING, " +
                        DocumentosEnum.tipo_documento.value + " INT, " +
                        DocumentosEnum.tipo.value + " STRING, " +
                        DocumentosEnum.fecha_asignacion.value + " STRING, " +
                        DocumentosEnum.fecha.value + " STRING, " +
                        DocumentosEnum.checked_almacen.value + " INT, " +
                        DocumentosEnum.unixtime_almacen.value + " INT, " +
                        DocumentosEnum.syncronized_almacen.value + " INT, " +
                        DocumentosEnum.checked_cliente.value + " INT, " +
                        DocumentosEnum.unixtime_cliente.value + " INT, " +
                        DocumentosEnum.syncronized_cliente.value + " INT, " +
                        DocumentosEnum.posicion.value + " INT," +
                        ClientesEnum.cliente_id.value + " INT," +
                        ClientesEnum.lugar_entrega_id.value + " INT," +
                        ClientesEnum.id_chofer.value + " INT" +
                        ");"

        val clientes_table: String =
                "CREATE TABLE IF NOT EXISTS " + ClientesEnum.table.value + " (" +
                        ClientesEnum.fecha_creado.value + " INT, " +
                        ClientesEnum.lugar_entrega_id.value + " INT, " +
                        ClientesEnum.id_chofer.value + " INT, " +
                        ClientesEnum.cliente_id.value + " INT, " +
                        ClientesEnum.cliente_clave.value + " STRING, " +
                        ClientesEnum.cliente.value + " STRING, " +
                        ClientesEnum.direccion.value + " STRING, " +
                        ClientesEnum.lat.value + " STRING, " +
                        ClientesEnum.lng.value + " STRING, " +
                        ClientesEnum.posicion.value + " INT, " +
                        ClientesEnum.camion_id.value + " STRING, " +
                        ClientesEnum.placa_transporte.value + " STRING " +
                        ");"


        // Entregas stores the client keys (lugar_entrega_id, id_chofer, cliente_id, cliente_clave)
        // directly, and the signature is stored as a BLOB.
        val entregas_table: String =
                "CREATE TABLE IF NOT EXISTS " + EntregasEnum.table.value + " (" +
                        EntregasEnum.unixtime_firma.value + " INT, " +
                        ClientesEnum.lugar_entrega_id.value + " INT, " +
                        ClientesEnum.id_chofer.value + " INT, " +
                        ClientesEnum.cliente_id.value + " INT, " +
                        ClientesEnum.cliente_clave.value + " STRING, " +
                        EntregasEnum.firma.value + " BLOB, " +
                        EntregasEnum.nombre_firma.value + " STRING, " +
                        EntregasEnum.folios.value + " STRING, " +
                        EntregasEnum.syncronized.value + " INT, " +
                        EntregasEnum.lat.value + " STRING, " +
                        EntregasEnum.lng.value + " STRING, " +
                        EntregasEnum.en_ruta.value + " INT, " +
                        EntregasEnum.ruta_id.value + " STRING, " +
                        EntregasEnum.syncronized_ruta.value + " INT " +
                        ");"


        // Events are the only table with a primary key. _id is assigned by AUTOINCREMENT, so
        // inserts must leave it unset.
        val eventos_table: String =
                "CREATE TABLE IF NOT EXISTS " + EventosEnum.table.value + " (" +
                        EventosEnum._id.value + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        EventosEnum.s_usuario.value + " STRING, " +
                        EventosEnum.tipo_evento_id.value + " INT, " +
                        EventosEnum.almacen_id.value + " INT, " +
                        EventosEnum.id_chofer.value + " INT, " +
                        EventosEnum.unix_time.value + " INT, " +
                        EventosEnum.lat.value + " STRING, " +
                        EventosEnum.lng.value + " STRING, " +
                        EventosEnum.lat_pin.value + " STRING, " +
                        EventosEnum.lng_pin.value + " STRING, " +
                        EventosEnum.observa.value + " STRING, " +
                        EventosEnum.syncronized.value + " INT, " +
                        EventosEnum.syncronized_unix_time.value + " INT, " +
                        EventosEnum.tipo.value + " STRING " +
                        ");"

        // The tables are created in a fixed order inside one try block. If one statement fails,
        // the tables after it are not created, and the error is only logged. IF NOT EXISTS makes
        // it harmless to run this again on an existing database.
        try {
            db?.execSQL(eventos_table)
            db?.execSQL(entregas_table)
            db?.execSQL(clientes_table)
            db?.execSQL(documentos_table)
            db?.execSQL(partida_table)

        } catch (e: Exception) {
            LogUtility.logMessage("exception: " + e)
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        createTables(db)
    }

    /**
     * Only the step from version 1 to version 2 is handled, and it only creates missing tables.
     * Existing tables keep their old columns, so a column added to a CREATE statement is not
     * applied to a table that already exists.
     */
    override fun onUpgrade(db: SQLiteDatabase?, _old: Int, _new: Int) {

        LogUtility.logMessage("onUpgrade SQLiteDatabase: " + _old + ", " + _new);

        if (_old == 1 && _new == 2) {
            createTables(db)
        }
    }


    /**
     * Returns true when this driver has another delivery point currently en route. The given
     * lugar_entrega_id is excluded and passed as a bound argument, while the driver id is read
     * from preferences.
     */
    fun areRutasInProcess(lugar_entrega_id: String): Boolean {
        var result: Boolean = false

        val entregas_en_ruta_query: String = "SELECT * FROM " + EntregasEnum.table.value +
                " WHERE " + EntregasEnum.en_ruta.value + " = 1 AND " +
                ClientesEnum.lugar_entrega_id.value + " != ? AND " +
                ClientesEnum.id_chofer + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

        val db: SQLiteDatabase = this.readableDatabase
        val entregas_en_ruta_cursor: Cursor = db.rawQuery(entregas_en_ruta_query, arrayOf(lugar_entrega_id))

        // Any matching row is enough; the rows themselves are not read.
        if (entregas_en_ruta_cursor.count > 0) {
            result = true
        } else {
            result = false
        }

        return result
    }


    /**
     * Any failure while building or using NetworkManager is sent to Crashlytics instead of being
     * thrown. Callers can log freely without guarding the call. Nothing is sent while context is
     * null.
     */
    fun reportToAWS(log: String) {
        try {
            if (context != null) {
                val networkManager: NetworkManager = NetworkManager(context!!)
                networkManager.updateDeviceAWS(log)
            }
        } catch (e : java.lang.Exception){
            Crashlytics.logException(e);
        }
    }




    /**
     * Returns true when any of these is found: undelivered or unaccepted items, accepted items not
     * yet synced, signed deliveries not yet synced, or unsynced events. Each check leaves result
     * true once set; none sets it back to false.
     */
    fun hasPendingData(): Boolean {

        var result: Boolean = false


        val id_chofer = Usuario.getValue(context, PrefsEnum.id_chofer)

        reportToAWS("PENDING DATA CHECK - id_chofer: " + id_chofer)

        // With no stored driver id, every query is skipped and the result stays false, so a
        // logged-out device reports that it has no pending data.
        if (id_chofer != "") {

            var query_response = ""

            try {

                val db: SQLiteDatabase = this.readableDatabase

                //DIF-PARTIDAS ENTREGA PENDIENTES
                var partida_pendiente_query: String = "SELECT * FROM " + PartidasEnum.table.value + " t1, " +
                        ClientesEnum.table.value + " t2 WHERE t1." +
                        PartidasEnum.syncronized_entregado.value + " = 0 AND t1." +
                        PartidasEnum.checked_cliente.value + " = 0 AND t1." +
                        PartidasEnum.aceptado.value + " = 1 AND t2." +
                        ClientesEnum.id_chofer.value + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

                var partida_pendiente_cursor: Cursor = db.rawQuery(partida_pendiente_query, null)


                if (partida_pendiente_cursor.count > 0) {
                    LogUtility.logMessage("Partidas no entregadas pendientes")
                    result = true
                    partida_pendiente_cursor.close()
                }

                // The count is read here whether or not the cursor was closed just above, so this
                // summary reports the number of rows the query matched.
                val no_entregada_response = "FETCH NO ENTREGADA count: " + partida_pendiente_cursor.count + " - " + partida_pendiente_query + " - "

                partida_pendiente_cursor.close()


                //DIF_PARTIDAS NO ACEPTADA PENDIENTES
                partida_pendiente_query = "SELECT * FROM " + PartidasEnum.table.value + " t1, " +
                        ClientesEnum.table.value + " t2 WHERE t1." +
                        PartidasEnum.syncronized_aceptado.value + " = 0 AND t1." +
                        PartidasEnum.checked_almacen.value + " = 0 AND t1." +
                        PartidasEnum.aceptado.value + " = 1 AND t2." +
                        ClientesEnum.id_chofer.value + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

                partida_pendiente_cursor = db.rawQuery(partida_pendiente_query, null)


                if (partida_pendiente_cursor.count > 0) {
                    LogUtility.logMessage("Partidas no aceptadas pendientes")
                    result = true
                    partida_pendiente_cursor.close()
                }

                val no_aceptada_response = "FETCH NO ACEPTADA count: " + partida_pendiente_cursor.count + " - " + partida_pendiente_query + " - "

                partida_pendiente_cursor.close()



                //DIF_PARTIDAS ACEPTADA PENDIENTES
                partida_pendiente_query = "SELECT * FROM " + PartidasEnum.table.value + " t1, " +
                        ClientesEnum.table.value + " t2 WHERE t1." +
                        PartidasEnum.syncronized_aceptado.value + " = 0 AND t1." +
                        PartidasEnum.checked_almacen.value + " = 1 AND t1." +
                        PartidasEnum.aceptado.value + " = 1 AND t2." +
                        ClientesEnum.id_chofer.value + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

                partida_pendiente_cursor = db.rawQuery(partida_pendiente_query, null)


                if (partida_pendiente_cursor.count > 0) {
                    LogUtility.logMessage("Partidas aceptadas pendientes")
                    result = true
                    partida_pendiente_cursor.close()
                }

                val aceptada_response = "FETCH PARTIDA ACEPTADA - count: " + partida_pendiente_cursor.count + " - " + partida_pendiente_query + " - "

                partida_pendiente_cursor.close()

                //LOS DOCUMENTOS RELACIONADOS A RUTAS-CLIENTES PENDIENTES
                var documentos_relacionados_pendientes_query: String = "SELECT * FROM " + EntregasEnum.table.value + " t1, " +
                        ClientesEnum.table.value + " t2 WHERE t1." +
                        EntregasEnum.syncronized.value + " = 0 AND t1." +
                        EntregasEnum.folios.value + " IS NOT NULL AND t1." +
                        EntregasEnum.firma.value + " IS NOT NULL AND t2." +
                        ClientesEnum.id_chofer.value + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

                var documentos_relacionados_cursor: Cursor = db.rawQuery(documentos_relacionados_pendientes_query, null)

                val entregas_response = "FETCH ENTREGAS PENDIENTES count: " +
                        documentos_relacionados_cursor.count + " - " +
                        documentos_relacionados_pendientes_query


                if (documentos_relacionados_cursor.count > 0) {
                    if (documentos_relacionados_cursor.moveToFirst()) {
                        // Rows are walked by position from 0 to count - 1. The loop stops at the
                        // first delivery that has both a signer name and a signature, so later
                        // rows are never added to query_response.
                        for (pos in 0..documentos_relacionados_cursor.count - 1) {
                            if (documentos_relacionados_cursor.moveToPosition(pos)) {

                                var nombre_firma = documentos_relacionados_cursor.getString(documentos_relacionados_cursor.getColumnIndex(EntregasEnum.nombre_firma.value))
                                // A NULL column comes back as null from getString, so both values
                                // are turned into "" before the check below. A row that only
                                // passes the SQL IS NOT NULL filter still counts as pending only
                                // when neither value is empty.
                                if(nombre_firma == null){ nombre_firma = "" }

                                var firma = documentos_relacionados_cursor.getString(documentos_relacionados_cursor.getColumnIndex(EntregasEnum.firma.value))
                                if(firma == null){ firma = "" }

                                query_response = query_response + " - FETCH ENTREGA nombre_firma: " + nombre_firma + ", firma: " +  firma + " - "


                                // Only a delivery with both a signer name and a signature marks
                                // the data as pending. A row with an empty name, or an empty
                                // signature string, is logged and then skipped.
                                if (nombre_firma != "" && firma != "") {
                                    LogUtility.logMessage("Documentos pendientes")
                                    result = true
                                    break
                                }
                            }
                        }
                    }
                }
                documentos_relacionados_cursor.close()

                //EVENTOS PENDIENTES
                var eventos_pendientes_query: String = "SELECT * FROM " + EventosEnum.table.value + " WHERE " +
                        EventosEnum.syncronized.value + " = 0 AND " +
                        EventosEnum.tipo.value + " = 1;"

                var eventos_cursor: Cursor = db.rawQuery(eventos_pendientes_query, null)

                if (eventos_cursor.count > 0) {
                    LogUtility.logMessage("Hay Eventos pendientes: " + eventos_cursor.count)
                    result = true
                    eventos_cursor.close()
                }

                val eventos_response = "FETCH EVENTOS  count: " + eventos_cursor.count + " - " + eventos_pendientes_query + " - "

                eventos_cursor.close()

                // Every pending-data branch is sent together as a single report. An exception in
                // any query skips this report and sends only the error text, and result keeps
                // whatever earlier checks had already set.
                reportToAWS("PENDING DATA " + entregas_response + " - " + query_response + " - " +
                        no_entregada_response + " - " + no_aceptada_response + " - " +
                        aceptada_response + " - " + eventos_response)

            } catch (e: java.lang.Exception) {

                reportToAWS("PENDING DATA ERROR: " + e.toString())
                Crashlytics.logException(e);
            }

        }

        // The true/false outcome is reported even when the driver id is empty or a query failed,
        // so every call sends at least two reports.
        if(result){
            reportToAWS("PENDING DATA TRUE - id_chofer: " + id_chofer)
        } else {
            reportToAWS("PENDING DATA FALSE - id_chofer: " + id_chofer)
        }
        return result
    }


    /**
     * Reads every row of Partidas with no filter, in whatever order SQLite returns. Any error is
     * swallowed, so the caller gets the rows read so far, or an empty list.
     */
    fun getAllPartidas(): ArrayList<Partida> {

        var partidas_array: ArrayList<Partida> = arrayListOf()

        try {
            val partida_selection_query: String = "SELECT * FROM " + PartidasEnum.table.value +
                    ";"

            val partidas_cursor: Cursor = this.readableDatabase.rawQuery(partida_selection_query, null)

            if (partidas_cursor.count > 0) {
                if (partidas_cursor.moveToFirst()) {
                    // Each row is converted to a Partida from the cursor's current position, so
                    // the cursor must be moved to a row before the constructor is called.
                    for (pos in 0..partidas_cursor.count - 1) {
                        if (partidas_cursor.moveToPosition(pos)) {
                            partidas_array.add(Partida(partidas_cursor))
                        }
                    }
                }
            }

        } catch (ex: Exception) {

        }

        return partidas_array

    }



}
