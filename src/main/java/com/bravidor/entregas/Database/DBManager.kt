/*
 * Keeps the app's local SQLite store of clients, their documents, each document's line items
 * (partidas), per-visit signature and route records (entregas) and events, with most queries
 * scoped to the chofer id that Usuario.getValue reads from preferences. Server data enters through
 * saveClientes or saveClientesV2, screens read it back through getClientes and the cargar*
 * lookups, and per-item setters write a state column together with a matching syncronized_* column
 * set to 0 or false. checkUnsyncPartidas scans those flags in a fixed order and hands the first
 * non-empty batch to SyncManager. updateDataSynchronizated then applies the server's confirmation
 * for an item by flagging or deleting its row. hasPendingData repeats similar checks to answer
 * whether anything is still waiting, and many writers close the shared handle when they finish, so
 * the next call reopens it.
 */
package com.bravidor.entregas.Database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import android.util.Log
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.Causa
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Documento
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Items.boolean
import com.bravidor.entregas.ModelDB.Items.toFoliosJSON
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.SyncManager.SyncManager
import com.bravidor.entregas.Utility.DataToSync
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import com.crashlytics.android.Crashlytics
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLiteOpenHelper for the file db.sqlite at schema version 2. The framework calls onCreate when
 * the file does not exist yet and onUpgrade when the stored version is lower, on the first use of
 * readableDatabase or writableDatabase. The helper caches the opened database, so a close() in any
 * method here also closes the handle other methods obtained, and the next getter call opens it
 * again.
 */
class DBManager(context: Context) : SQLiteOpenHelper(context, "db.sqlite", null, 2) {

    /**
     * Nullable although init always fills it. guardarCoordsCliente, enRuta and guardarFolios copy
     * their own context argument into it when it is null, and most writers return or do nothing
     * while it stays null. Usuario.getValue and reportToAWS read it for the chofer id and the
     * network client.
     */
    var context: Context? = null
    /**
     * Held apart from the version 2 given to SQLiteOpenHelper; onCreate and onUpgrade go by the
     * helper's numbers, not by this field.
     */
    var dbVersion: Int = 1


    /**
     * Snapshot of every local partida, refilled by saveClientesV2 just before it empties the
     * partidas table; during that save it is the only place where not-yet-synchronized local state
     * still exists.
     */
    private var allPartidasArray: ArrayList<Partida> = arrayListOf()

    init {
        this.context = context
    }

    /**
     * Runs the same CREATE TABLE IF NOT EXISTS statements on demand. Getting writableDatabase
     * first also triggers onCreate or onUpgrade if the file is new or older, and tables that
     * already exist are left alone.
     */
    fun createTablesInDB() {
        createTables(writableDatabase)
    }

    /**
     * Builds one CREATE TABLE IF NOT EXISTS statement per table and runs them in a fixed order; a
     * null db makes every execSQL a no-op. Under SQLite's type-affinity rules a column declared
     * STRING gets numeric affinity, so text that looks like a number can be stored as a number.
     * Only eventos has a primary key, so duplicate rows in the other tables are avoided only by
     * the lookups the save methods do before writing.
     */
    fun createTables(db: SQLiteDatabase?) {
        // Partida rows carry the folio and documento of their parent document as plain columns,
        // which getClientes, checkUnsyncPartidas and updateDataSynchronizated use as the link.
        // Flags such as aceptado, entregado, checked_* and syncronized_* are INT columns that hold
        // 1 or 0 when written from Kotlin booleans, and NULL when a save leaves them out.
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

        // Documento rows repeat the cliente_id, lugar_entrega_id and id_chofer of their client, so
        // getClientes can fetch a client's documents without a join and checkUnsyncPartidas can
        // filter them by chofer.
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

        // One client row per lugar_entrega_id, id_chofer and cliente_id combination, as looked up
        // by saveClientes and saveClientesV2. lat and lng are written as text.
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


        // Entregas holds one row per client visit, found by lugar_entrega_id, id_chofer,
        // cliente_id and cliente_clave. Separate writers fill its parts (nombre_firma, firma,
        // folios, lat/lng, en_ruta, ruta_id), and each of them also rewrites unixtime_firma.
        // checkUnsyncPartidas only sends a row once firma, nombre_firma, folios and unixtime_firma
        // are all filled. firma is declared BLOB, but guardarFirma writes Base64 text into it and
        // cargarFirma reads it back as a string.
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


        // Eventos is the only table with an autoincrement _id, which updateDataSynchronizated uses
        // to mark a single sent event.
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

        // The statements run in this order inside one try, so a failure in one skips the tables
        // after it. The exception is only logged, and onCreate still returns normally.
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

    /**
     * Called by the framework only when db.sqlite does not exist yet.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        createTables(db)
    }

    /**
     * Only the step from version 1 to 2 is handled, by creating whatever tables are missing.
     * CREATE TABLE IF NOT EXISTS never alters a table that already exists, so a column added to a
     * statement in createTables does not reach an existing table through this path.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        LogUtility.logMessage("onUpgrade SQLiteDatabase: " + oldVersion + ", " + newVersion);

        if (oldVersion == 1 && newVersion == 2) {
            createTables(db)
        }
    }


    /**
     * Returns true when the query finds any entregas row marked en_ruta = 1 at a lugar_entrega_id
     * other than the one given. Example: with only place 10 marked, calling with "10" gives false
     * and calling with "12" gives true.
     */
    fun areRutasInProcess(lugar_entrega_id: String): Boolean {
        var result: Boolean = false

        // The place id is bound as an argument, while the chofer id from preferences is
        // concatenated into the SQL text.
        val entregas_en_ruta_query: String = "SELECT * FROM " + EntregasEnum.table.value +
                " WHERE " + EntregasEnum.en_ruta.value + " = 1 AND " +
                ClientesEnum.lugar_entrega_id.value + " != ? AND " +
                ClientesEnum.id_chofer + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

        val db: SQLiteDatabase = this.readableDatabase
        val entregas_en_ruta_cursor: Cursor = db.rawQuery(entregas_en_ruta_query, arrayOf(lugar_entrega_id))

        if (entregas_en_ruta_cursor.count > 0) {
            result = true
        } else {
            result = false
        }
        entregas_en_ruta_cursor.close()

        return result
    }


    /**
     * Builds a NetworkManager on every call and sends the text through updateDeviceAWS. With a
     * null context nothing is sent. Any exception goes to Crashlytics instead of reaching the
     * caller, so a failed report does not interrupt the database work around it.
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
     * Answers whether anything still has to go to the server. It checks for unsent delivery
     * results of partidas, unsent acceptance in either warehouse state, a signed entrega not yet
     * sent, and unsent events of tipo 1. Each check only asks whether its query returns rows. The
     * counts, queries and signature texts are gathered into one report sent through reportToAWS,
     * followed by a TRUE or FALSE report.
     */
    fun hasPendingData(): Boolean {

        var result: Boolean = false


        // Read once for the reports and the emptiness check; each query below reads the preference
        // again and concatenates it into its SQL.
        val id_chofer = Usuario.getValue(context, PrefsEnum.id_chofer)

        reportToAWS("PENDING DATA CHECK - id_chofer: " + id_chofer)

        // With an empty chofer id every check is skipped, and the method reports and returns
        // false.
        if (id_chofer != "") {

            // Collects the name and the full signature text of every entregas row inspected below,
            // for the final report.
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

                // First check: accepted partidas (aceptado = 1) whose delivery result is unsent
                // (syncronized_entregado = 0) and not checked by the client (checked_cliente = 0).
                // The clientes table only adds the chofer filter, and only whether the count is
                // above zero is used.
                var partida_pendiente_cursor: Cursor = db.rawQuery(partida_pendiente_query, null)


                if (partida_pendiente_cursor.count > 0) {
                    LogUtility.logMessage("Partidas no entregadas pendientes")
                    result = true
                    partida_pendiente_cursor.close()
                }

                // Each check keeps a text with its count and query for the combined report sent at
                // the end.
                val no_entregada_response = "FETCH NO ENTREGADA count: " + partida_pendiente_cursor.count + " - " + partida_pendiente_query + " - "

                partida_pendiente_cursor.close()


                //DIF_PARTIDAS NO ACEPTADA PENDIENTES
                partida_pendiente_query = "SELECT * FROM " + PartidasEnum.table.value + " t1, " +
                        ClientesEnum.table.value + " t2 WHERE t1." +
                        PartidasEnum.syncronized_aceptado.value + " = 0 AND t1." +
                        PartidasEnum.checked_almacen.value + " = 0 AND t1." +
                        PartidasEnum.aceptado.value + " = 1 AND t2." +
                        ClientesEnum.id_chofer.value + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

                // Second check: accepted partidas with unsent acceptance while checked_almacen is
                // still 0; checkUnsyncPartidas sends these one by one as Partidas_No_Aceptadas.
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

                // Third check: the same unsent acceptance with checked_almacen = 1;
                // checkUnsyncPartidas sends these grouped by folio as Partidas_Aceptadas.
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
                        EntregasEnum.firma.value + " IS NOT NULL AND t1." +
                        ClientesEnum.lugar_entrega_id.value + " = t2." + ClientesEnum.lugar_entrega_id.value + " AND t1." +
                        ClientesEnum.id_chofer.value + " = t2." + ClientesEnum.id_chofer.value + " AND t2." +
                        ClientesEnum.id_chofer.value + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

                // Fourth check: unsent entregas rows of this chofer that have folios and firma and
                // match a clientes row on lugar_entrega_id and id_chofer. Only SQL NULL is
                // excluded here, so rows holding empty strings still come back and are filtered by
                // the loop below.
                var documentos_relacionados_cursor: Cursor = db.rawQuery(documentos_relacionados_pendientes_query, null)

                val entregas_response = "FETCH ENTREGAS PENDIENTES count: " +
                        documentos_relacionados_cursor.count + " - " +
                        documentos_relacionados_pendientes_query


                // Stops at the first row whose nombre_firma and firma are both non-empty after
                // NULL has been turned into "". A row that has only one of the two does not count
                // as pending, although its texts still go into query_response.
                if (documentos_relacionados_cursor.count > 0) {
                    if (documentos_relacionados_cursor.moveToFirst()) {
                        for (pos in 0..documentos_relacionados_cursor.count - 1) {
                            if (documentos_relacionados_cursor.moveToPosition(pos)) {

                                var nombre_firma = documentos_relacionados_cursor.getString(documentos_relacionados_cursor.getColumnIndex(EntregasEnum.nombre_firma.value))
                                if(nombre_firma == null){ nombre_firma = "" }

                                var firma = documentos_relacionados_cursor.getString(documentos_relacionados_cursor.getColumnIndex(EntregasEnum.firma.value))
                                if(firma == null){ firma = "" }

                                query_response = query_response + " - FETCH ENTREGA nombre_firma: " + nombre_firma + ", firma: " +  firma + " - "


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

                // Fifth check: unsent events with tipo = 1, for any chofer. checkUnsyncPartidas
                // itself sends unsent events of every tipo.
                var eventos_cursor: Cursor = db.rawQuery(eventos_pendientes_query, null)

                if (eventos_cursor.count > 0) {
                    LogUtility.logMessage("Hay Eventos pendientes: " + eventos_cursor.count)
                    result = true
                    eventos_cursor.close()
                }

                val eventos_response = "FETCH EVENTOS  count: " + eventos_cursor.count + " - " + eventos_pendientes_query + " - "

                eventos_cursor.close()

                // Sends all collected texts as one report; this line is reached only when every
                // query above succeeded.
                reportToAWS("PENDING DATA " + entregas_response + " - " + query_response + " - " +
                        no_entregada_response + " - " + no_aceptada_response + " - " +
                        aceptada_response + " - " + eventos_response)

            } catch (e: java.lang.Exception) {

                // A failing query lands here. result keeps whatever the checks before the failure
                // set, so a failure on the first query gives false.
                reportToAWS("PENDING DATA ERROR: " + e.toString())
                Crashlytics.logException(e);
            }

        }

        // Reported in both cases, including when the chofer id was empty and no check ran.
        if(result){
            reportToAWS("PENDING DATA TRUE - id_chofer: " + id_chofer)
        } else {
            reportToAWS("PENDING DATA FALSE - id_chofer: " + id_chofer)
        }
        return result
    }


    /**
     * Reads every partidas row, for any chofer, into Partida objects built straight from the
     * cursor. Any exception is swallowed, so a failure returns an empty list or the rows read
     * before it, and saveClientesV2 then treats that list as the whole local state.
     */
    fun getAllPartidas(): ArrayList<Partida> {

        var partidas_array: ArrayList<Partida> = arrayListOf()

        try {
            val partida_selection_query: String = "SELECT * FROM " + PartidasEnum.table.value +
                    ";"

            val partidas_cursor: Cursor = this.readableDatabase.rawQuery(partida_selection_query, null)

            if (partidas_cursor.count > 0) {
                if (partidas_cursor.moveToFirst()) {
                    // Walks positions 0 to count-1 with moveToPosition; the other readers here use
                    // the same pattern.
                    for (pos in 0..partidas_cursor.count - 1) {
                        if (partidas_cursor.moveToPosition(pos)) {
                            partidas_array.add(Partida(partidas_cursor))
                        }
                    }
                }
            }
            partidas_cursor.close()

        } catch (ex: Exception) {

        }

        return partidas_array

    }






    /**
     * Deletes every partidas row for every chofer, with no transaction around it. Errors are
     * ignored, so the caller cannot tell whether the table was emptied.
     */
    @SuppressLint("Recycle")
    fun deleteAllPartidas() {
        try {
            this.writableDatabase?.execSQL("DELETE FROM " + PartidasEnum.table.value + ";")
        }
        catch (e: Exception){
        }
    }

    /**
     * Inserts the event only when no row has the same s_usuario, tipo_evento_id, unix_time and
     * tipo, so saving the same Evento twice leaves one row. Example: two saves of an event with
     * unix_time 100 for the same user and tipo give one row, while a save with unix_time 101 adds
     * a second row. The values are bound as their toString() text.
     */
    @SuppressLint("Recycle")
    fun saveEvento(evento: Evento) {
        lateinit var cursor: Cursor
        try {
            val db = writableDatabase
            // s_usuario appears twice in the WHERE clause and is bound twice with the same value,
            // so only four distinct fields decide the match.
            cursor = db.rawQuery("SELECT * FROM "
                    + EventosEnum.table.value + " WHERE "
                    + EventosEnum.s_usuario.value + " = ? AND "
                    + EventosEnum.tipo_evento_id.value + " = ? AND "
                    + EventosEnum.unix_time.value + " = ? AND "
                    + EventosEnum.s_usuario.value + " = ? AND "
                    + EventosEnum.tipo.value + " = ?"
                    + ";", arrayOf(evento.s_usuario.toString(), evento.tipo_evento_id.toString(),
                    evento.unix_time.toString(), evento.s_usuario.toString(), evento.tipo.toString()))

            if (cursor.count == 0) { // primera vez que guarda el evento

                // _id is left out so SQLite assigns the next autoincrement value. syncronized and
                // syncronized_unix_time come from the Evento as given, so an event saved with
                // syncronized 0 is picked up by checkUnsyncPartidas.
                val values = ContentValues().apply {
                    put(EventosEnum.s_usuario.value, evento.s_usuario)
                    put(EventosEnum.tipo_evento_id.value, evento.tipo_evento_id)
                    put(EventosEnum.almacen_id.value, evento.almacen_id)
                    put(EventosEnum.id_chofer.value, evento.id_chofer)
                    put(EventosEnum.unix_time.value, evento.unix_time)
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
                // insert returns the new row id, or -1 when SQLite rejects the row, which leads to
                // the error log.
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
            // Any failure, including one in the lookup, is only logged, and the caller gets no
            // signal.
            LogUtility.logMessage("Exception: " + ex.toString())
        }
    }


    /**
     * Replaces the whole partidas table with the server's line items while keeping unsent local
     * work. It snapshots all local partidas into allPartidasArray, deletes them, then upserts each
     * client and document and inserts every server partida again. For each server partida, the
     * local copy with the same asignacion_documentos_id is inserted instead when either of that
     * copy's sync flags is false.
     */
    @SuppressLint("Recycle")
    fun saveClientesV2(clientesArray: ArrayList<Cliente>) {
        lateinit var cursor: Cursor

        //get allLocalPartidas
        allPartidasArray = getAllPartidas()
        LogUtility.logMessage("DBManager allLocalPartidas: " + allPartidasArray.size)

        // Counted only for the log line below; it does not change what is saved.
        var newRemotePartidas = 0
        clientesArray.forEach {
            val documentos = it.documentos
            documentos.forEach { newRemotePartidas += it.partidas.size }
        }
        LogUtility.logMessage("DBManager newRemotePartidas: " + newRemotePartidas)

        // This has to come after the snapshot above. From here until the inserts below, unsent
        // local partida state exists only in allPartidasArray, and an exception later on leaves
        // the table holding only the rows inserted so far.
        deleteAllPartidas()
        val allLocalPartidasAfter = getAllPartidas()
        LogUtility.logMessage("DBManager allLocalPartidasAfter: " + allLocalPartidasAfter.size)

        try {

            // One writable handle serves all clients and is closed after the loop; no transaction
            // wraps the writes.
            val db = writableDatabase

            clientesArray.forEach {
                val cliente = it

                // A client is matched by place, the chofer id from preferences and cliente_id.
                // Zero rows means insert; otherwise the row is updated.
                var query = ("SELECT * FROM "
                        + ClientesEnum.table.value + " WHERE "
                        + ClientesEnum.lugar_entrega_id.value + " = ? AND "
                        + ClientesEnum.id_chofer.value + " = ? AND "
                        + ClientesEnum.cliente_id.value + " = ?"
                        + ";")

                cursor = db.rawQuery(query, arrayOf(it.lugar_entrega_id.toString(),
                        Usuario.getValue(context, PrefsEnum.id_chofer).toString(), it.cliente_id.toString()))

                if (cursor!!.count == 0) {

                    val calendar = Calendar.getInstance()
                    // fecha_creado is the current Unix time in seconds. It is set only on insert,
                    // so an update keeps the first value.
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

                    // id_chofer appears twice: once bound to the client's own id_chofer and once
                    // concatenated from preferences, so a row is updated only when both ids are
                    // equal. Example: a client delivered with id_chofer 7 while preferences hold 8
                    // updates no row.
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

                    // A document counts as existing when any stored row has the same folio and
                    // documento while the current chofer has at least one clientes row. The
                    // clientes table adds no condition per document.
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

                        // The update matches folio and documento only, so the row is rewritten
                        // whichever client it was stored under, and its cliente_id,
                        // lugar_entrega_id and id_chofer move to the current client.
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

                    // Every server partida is inserted and never updated, since the table was
                    // emptied above; duplicates within one server payload therefore become
                    // duplicate rows.
                    partidas.forEach {

                        var partida = it
                        // use localPartida while it is not fully synchronized
                        val localPartida: Partida? = allPartidasArray.findLast { partida -> it.asignacion_documentos_id == partida.asignacion_documentos_id }
                        // findLast picks the last snapshot entry whose asignacion_documentos_id
                        // equals the server one. Inside the lambda the name partida is the
                        // snapshot entry and it is the server partida. A null sync flag does not
                        // equal false, so it counts as synchronized and the server copy wins.
                        // Example: a local row with syncronized_entregado false keeps its local
                        // fecha_entrega instead of the server's.
                        if(localPartida != null && (localPartida!!.syncronized_aceptado == false || localPartida!!.syncronized_entregado == false)){
                            partida = localPartida!!
                        }

                        val calendar = Calendar.getInstance()
                        val time = calendar.timeInMillis / 1000
                        // Only the columns listed here are written. When the local copy is chosen,
                        // its foto, causa_noentrega_id, unixtime_* and stored syncronized_* values
                        // are not carried over, and the flags are recomputed from its date and
                        // confirmation texts as below.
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

                            // The flag blocks run in order, and a later put replaces an earlier
                            // one for the same key. A fecha_noentrega marks acceptance as synced
                            // and sets entregado false. fecha_entrega then decides checked_cliente
                            // again and, when it is set, marks delivery synced and sets entregado
                            // true.
                            if(partida.fecha_noentrega.isEmpty()) {
                                put(PartidasEnum.checked_cliente.value, false)
                            }else {
                                put(PartidasEnum.checked_cliente.value, true)
                                put(PartidasEnum.syncronized_aceptado.value, true)
                                put(PartidasEnum.entregado.value, false)
                            }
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

                            // The confirmation block always writes checked_cliente, so it decides
                            // that flag last. Example: confirmacion "1" with material_incompleto
                            // "1" gives aceptado true, checked_almacen false and checked_cliente
                            // false even when fecha_entrega is set. Any other confirmacion gives
                            // aceptado false with both checks true, and leaves
                            // syncronized_aceptado NULL unless fecha_noentrega was set.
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
                                // With aceptado false, the row matches none of the acceptance or
                                // delivery queries in hasPendingData and checkUnsyncPartidas,
                                // because all of them require aceptado = 1.
                                put(PartidasEnum.aceptado.value, false)
                                put(PartidasEnum.checked_almacen.value, true)
                                put(PartidasEnum.checked_cliente.value, true)
                            }

                            put(PartidasEnum.comentarios.value, partida.comentarios)
                            put(PartidasEnum.color.value, partida.color)
                            put(PartidasEnum.color_codigo.value, partida.color_codigo)
                            put(PartidasEnum.imagen.value, partida.imagen)

                            // folio and documento tie the partida to its document for getClientes
                            // and for the updates that match by folio.
                            put(DocumentosEnum.folio.value, documento.folio)
                            put(DocumentosEnum.documento.value, documento.documento)

                            put(PartidasEnum.foto_no_entrega.value, partida.foto_no_entrega)
                        }

                        val newRowId: Long? = db?.insert(PartidasEnum.table.value, null, values)
                        val newRowId_Status: Int? = if (newRowId!!.compareTo(0) < 0) -1 else if (newRowId == 0L) 0 else 1

                    }
                }
            }
            // Closes the shared handle; later callers get it reopened by the helper.
            db?.close()
        } catch (ex: Exception) {
            // An exception stops the save where it happened. Rows already written stay, including
            // a partidas table that was emptied and only partly refilled.
            Crashlytics.logException(ex)
            LogUtility.logMessage("Save clientes exception : " + ex.toString())
        }
    }




    // Inserts or updates each client with its documents and line items; rows already synchronized
    // keep their delivery and acceptance state unless the server data says otherwise.
    fun saveClientes(clientesArray: ArrayList<Cliente>) {
        LogUtility.logMessage("Guardando clientes: " + clientesArray.size)
        try {
            val db = writableDatabase
            // For each client: upsert the client, then upsert each of its documents, then insert
            // or update each partida of the document. The lookups use the chofer id from
            // preferences.
            for (cliente in clientesArray) {
                // Same client key as in saveClientesV2: lugar_entrega_id, the preference chofer id
                // and cliente_id.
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
                    // As in saveClientesV2, id_chofer must equal both the client's own value and
                    // the preference value for the update to touch a row.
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

                // Unlike saveClientesV2, partidas are not deleted first, so each one is looked up
                // and then inserted or updated in place.
                for (documento in cliente.documentos) {
                    // Existence is decided by folio and documento plus any clientes row of the
                    // chofer, whose id is bound as an argument here.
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
                        // The update matches folio and documento only, so it also moves the row to
                        // the current client's ids.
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
                        // A partida exists when a row has the same partida_id and
                        // asignacion_documentos_id and the chofer has any client row. The joined
                        // row also carries the clientes columns.
                        val cursor =
                            db.rawQuery("SELECT * FROM " + PartidasEnum.table.value + " t1, " + ClientesEnum.table.value + " t2 WHERE t1." + PartidasEnum.partida_id.value + " = ? AND " +
                                    "t1." + PartidasEnum.asignacion_documentos_id.value + " = ? AND " +
                                    "t2." + ClientesEnum.id_chofer.value + " = ?;",
                                arrayOf(
                                    "${partida.partida_id}",
                                    "${partida.asignacion_documentos_id}",
                                    "${Usuario.getValue(context, PrefsEnum.id_chofer)}"
                                ))
                        // New partidas get the same flag derivation as in saveClientesV2, with the
                        // confirmation block writing checked_cliente last.
                        if (cursor.count == 0) {
                            val cal = Calendar.getInstance()
                            val epochTimeFecha = cal.timeInMillis / 1000;
                            val values = ContentValues()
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

                            if (partida.fecha_noentrega.isEmpty()) {
                                values.put(PartidasEnum.checked_cliente.value, false)
                            } else {
                                values.put(PartidasEnum.checked_cliente.value, true)
                                values.put(PartidasEnum.syncronized_aceptado.value, true)
                                values.put(PartidasEnum.entregado.value, false)
                            }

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
                            values.put(DocumentosEnum.folio.value, documento.folio)
                            values.put(DocumentosEnum.documento.value, documento.documento)
                            values.put(PartidasEnum.foto_no_entrega.value, partida.foto_no_entrega)
                            val resp = db.insert(PartidasEnum.table.value, null, values)
                            val respuesta = if (resp < 0) -1 else if (resp == 0L) 0 else 1
                            cursor.close()
                        } else {
                            // Descriptive columns are always refreshed from the server. Delivery
                            // and acceptance columns are replaced only when the local row says
                            // that part was already synchronized, so unsent local changes survive
                            // a refresh.
                            val values = ContentValues()
                            values.put(PartidasEnum.master_producto_id.value, partida.master_producto_id)
                            values.put(PartidasEnum.clave.value, partida.clave)
                            values.put(PartidasEnum.descripcion.value, partida.descripcion)
                            values.put(
                                PartidasEnum.descripcion_ecommerce.value,
                                partida.descripcion_ecommerce
                            )
                            values.put(PartidasEnum.cantidad.value, partida.cantidad)

                            // The local state is read from the first joined row. If moveToFirst
                            // fails, only the descriptive columns and the ones set after this
                            // block are updated.
                            if (cursor.moveToFirst()) {
                                val partidaLocal = Partida(cursor)
                                // Inside this block the fecha_entrega test runs last and decides
                                // entregado and checked_cliente: a set fecha_entrega makes both
                                // true and an empty one makes both false, whatever fecha_noentrega
                                // holds. syncronized_entregado ends true either way. A null local
                                // flag counts as not synchronized here, the opposite of
                                // saveClientesV2.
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

                                // Acceptance is refreshed only when the local acceptance was
                                // synchronized. It runs after the delivery block, so its
                                // checked_cliente wins. A confirmacion other than "1" also clears
                                // entregado and marks both sync flags true.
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
                                        values.put(PartidasEnum.checked_almacen.value, true)
                                        values.put(PartidasEnum.checked_cliente.value, true)
                                        values.put(PartidasEnum.aceptado.value, false)
                                        values.put(PartidasEnum.entregado.value, false)
                                        values.put(PartidasEnum.syncronized_aceptado.value, true)
                                        values.put(PartidasEnum.syncronized_entregado.value, true)
                                    }
                                }
                            }

                            // These columns are overwritten from the server whatever the local
                            // sync state is, including causa_noentrega.
                            values.put(PartidasEnum.causa_noentrega.value, partida.causa_noentrega)
                            values.put(PartidasEnum.comentarios.value, partida.comentarios)
                            values.put(PartidasEnum.color.value, partida.color)
                            values.put(PartidasEnum.color_codigo.value, partida.color_codigo)
                            values.put(PartidasEnum.imagen.value, partida.imagen)
                            // The update matches partida_id alone, so every row with that
                            // partida_id is rewritten, whichever document it belongs to.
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
            // Closes the shared handle after all clients; an exception skips this close.
            db.close()
        } catch (e: Exception) {
            Crashlytics.logException(e)
            LogUtility.logMessage("Save clientes exception : " + e.toString())
        }
    }


    /**
     * Builds the client list for one date: clients of the current chofer sorted by name, each with
     * its documents, each with the partidas that pass the date filter. Documents with no matching
     * partidas, and clients with no kept documents, are left out. Any error gives an empty list.
     */
    fun getClientes(fecha_entrega: String): ArrayList<Cliente> {

        try {
            LogUtility.logMessage("START GET CLIENTES: " + fecha_entrega)
            var clientes: ArrayList<Cliente> = ArrayList<Cliente>()

            val db_r = readableDatabase

            // Clients are read for the preference chofer only, ordered by the cliente column
            // ascending.
            var cursor = db_r.rawQuery("SELECT * FROM " + ClientesEnum.table.value + " WHERE " + ClientesEnum.id_chofer.value + " = ? ORDER BY " + ClientesEnum.cliente.value + " ASC;", arrayOf(Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    for (clientePos in 0..(cursor.count-1)) {
                        if (cursor.moveToPosition(clientePos)) {
                            var cliente: Cliente = Cliente(cursor)
                            cliente.cargar_enruta()
                            // Documents are found by lugar_entrega_id and cliente_id only, without
                            // the chofer id.
                            val cursor_doc = db_r.rawQuery("SELECT * FROM " + DocumentosEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ?;", arrayOf(cliente.lugar_entrega_id.toString(), cliente.cliente_id.toString()))

                            if (cursor_doc.count > 0) {
                                if (cursor_doc.moveToFirst()) {
                                    for (docPos in 0..(cursor_doc.count-1)) {
                                        if (cursor_doc.moveToPosition(docPos)) {
                                            var documento = Documento(cursor_doc)

                                            var query = ""
                                            // An empty fecha_entrega selects partidas whose
                                            // fecha_entrega and fecha_no_entrega both equal "",
                                            // meaning no outcome yet. Any other value selects
                                            // partidas delivered or not delivered on exactly that
                                            // text. SQL NULL equals neither, so a partida whose
                                            // date columns hold NULL appears in neither mode.
                                            // Example: with "" a partida marked not delivered is
                                            // hidden; with its fecha_no_entrega value it is shown.
                                            if (fecha_entrega == "") {
                                                query =  "SELECT * FROM " + PartidasEnum.table.value + " WHERE " +
                                                                                                                        DocumentosEnum.folio.value  + " = ? AND " +
                                                                                                                        PartidasEnum.fecha_entrega.value + " = ? AND " +
                                                                                                                        PartidasEnum.fecha_no_entrega.value + " = ?;"
                                            } else {
                                                query =  "SELECT * FROM " + PartidasEnum.table.value + " WHERE " +
                                                                                                                        DocumentosEnum.folio.value  + " = ? AND (" +
                                                                                                                        PartidasEnum.fecha_entrega.value + " = ? OR " +
                                                                                                                        PartidasEnum.fecha_no_entrega.value + " = ?);"
                                            }
                                            // The same three arguments fit both forms, with the
                                            // date bound twice, once for fecha_entrega and once
                                            // for fecha_no_entrega.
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

                                                    // documento.partidas is filled only here, so this
                                                    // test drops documents none of whose partidas passed
                                                    // the date filter.
                                                    if (documento.partidas.size > 0) {
                                                        cliente.documentos.add(documento)
                                                    }
                                                }
                                            }
                                            cursor_partidas.close()
                                        }
                                    }
                                    // Checked after all documents of the client, so each client is
                                    // added once with every kept document.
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
            // Closes the shared handle that the other methods also use.
            db_r.close()

            LogUtility.logMessage("END GET CLIENTES fecha_entrega: " + fecha_entrega + ", count: " + clientes.size)

            return clientes
        } catch (ex: Exception) {
            // On any error the partial list is dropped and an empty one is returned after logging
            // to Crashlytics.
            Crashlytics.logException(ex)
            LogUtility.logMessage("ERROR DB: " + ex.toString())
            Crashlytics.logException(ex)
            Crashlytics.log(Log.ERROR, "DBManager GetClientes", ex.toString())
            return ArrayList<Cliente>()
        }
    }

    /**
     * For each entregas row of the chofer whose ruta_id is not NULL, writes "" into ruta_id on the
     * rows that share its unixtime_firma. "" is still NOT NULL, so the same rows are selected and
     * rewritten on the next call.
     */
    fun limpiar_rutaids() {
        try {
            var query = "SELECT * FROM " + EntregasEnum.table.value + " WHERE " + EntregasEnum.ruta_id.value + " IS NOT NULL AND " + ClientesEnum.id_chofer.value + " = ?;"
            // Here the chofer id is bound as an argument rather than concatenated.
            val cursor = readableDatabase.rawQuery(query, arrayOf(Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    for (i in 0..(cursor.count-1)) {
                        if (cursor.moveToPosition(i)) {
                            // A row without unixtime_firma is skipped because that value is the
                            // only key the update uses; other rows stamped in the same second are
                            // updated as well.
                            val unixtime: String = cursor.getString(cursor.getColumnIndex(EntregasEnum.unixtime_firma.value)) ?: ""
                            if (unixtime != "") {
                                val db_w = writableDatabase
                                val values = ContentValues()
                                values.put(EntregasEnum.ruta_id.value, "")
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

    /**
     * Returns the signer name stored for the client visit, or "" when any key is empty, no row
     * matches or an error occurs. The chofer id is checked twice: the id_chofer argument and the
     * preference value must both equal the stored value.
     */
    fun cargarFirmaNombre(lugar_entrega_id: String, id_chofer: String, cliente_id: String, cliente_clave: String): String {
        var nombre_firma = ""

        try {
            if (lugar_entrega_id != "" && id_chofer != "" && cliente_id != "" && cliente_clave != "") {
                var query = "SELECT " + EntregasEnum.nombre_firma.value + " FROM " + EntregasEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ? AND " + ClientesEnum.cliente_clave.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ?;"
                val cursor = readableDatabase.rawQuery(query, arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

                if (cursor.count > 0) {
                    if (cursor.moveToFirst()) {

                        val cols = cursor.columnNames
                        if (cols.contains(EntregasEnum.nombre_firma.value)) {
                            // A NULL name becomes "", so callers only need to test for an empty
                            // string.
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
     * Returns the decoded signature bytes for the client visit, or null when any key is empty, no
     * row or no signature is stored, or decoding fails. The key rules are the same as in
     * cargarFirmaNombre.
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
                                // Base64.decode throws IllegalArgumentException on malformed
                                // input, and the catch below turns that into a null result.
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
     * Tells whether the client visit is marked en_ruta. Unlike cargarFirma and cargarFirmaNombre,
     * the second id_chofer argument is the parameter itself rather than the preference value, so
     * only the id passed in is matched.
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
                            // The stored integer is converted by Int.boolean from the model
                            // package; no row or any error gives false.
                            return res.boolean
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
        // Writes nothing, without any log, when context is null or any key or the name is empty.
        if (context != null && lugar_entrega_id != "" && id_chofer != "" && cliente_id != "" && cliente_clave != "" && nombre_firma != "") {
            val cal = Calendar.getInstance()
            // Every save stamps unixtime_firma with the current second. updateDataSynchronizated
            // deletes sent entregas by that value and limpiar_rutaids matches rows by it, so each
            // later save moves the key.
            val unixTime = cal.timeInMillis / 1000

            val values = ContentValues()
            values.put(EntregasEnum.unixtime_firma.value, unixTime)
            values.put(ClientesEnum.lugar_entrega_id.value, lugar_entrega_id)
            values.put(ClientesEnum.id_chofer.value, id_chofer)
            values.put(ClientesEnum.cliente_id.value, cliente_id)
            values.put(ClientesEnum.cliente_clave.value, cliente_clave)
            values.put(EntregasEnum.nombre_firma.value, nombre_firma)
            // syncronized 0 marks the visit as unsent again, even if it was sent before with an
            // earlier name.
            values.put(EntregasEnum.syncronized.value, Integer.valueOf(0))

            LogUtility.logMessage("ENTREGA UNIX: " + unixTime)

            val query = "SELECT * FROM " + EntregasEnum.table.value + " WHERE " + ClientesEnum.lugar_entrega_id.value  + " = ? AND " + ClientesEnum.id_chofer.value + " = ? AND " + ClientesEnum.cliente_id.value + " = ? AND " + ClientesEnum.cliente_clave.value + " = ? AND " + ClientesEnum.id_chofer.value + " = ?;"
            val cursor = readableDatabase.rawQuery(query, arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, Usuario.getValue(context, PrefsEnum.id_chofer).toString()))

            // Inserts when no row exists for the visit; otherwise updates with the same five-part
            // condition, including the preference chofer id.
            if (cursor.count == 0) {
                val insertedId = writableDatabase.insert(EntregasEnum.table.value, null, values)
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
            // Closes the shared handle, which is also the one readableDatabase returned above.
            writableDatabase.close()
        }
    }



    /**
     * Stores the GPS point for the client visit in its entregas row, inserting the row if needed,
     * and returns true only when a row was written. The context argument is used only when the
     * field is still null. Empty keys give false plus an EMPTY report; a null context gives false
     * with no report.
     */
    fun guardarCoordsCliente(
        context: Context?, lugar_entrega_id: String, id_chofer: String, cliente_id: String,
        cliente_clave: String, lat: String, lng: String): Boolean{

        var saved:Boolean=false

        if(this.context==null)
            this.context=context

        if(this.context!=null){

            if(lugar_entrega_id!="" && id_chofer!="" && cliente_id!="" && cliente_clave!=""){

                val calendar = Calendar.getInstance()
                val unixtime = calendar.timeInMillis/1000

                val contentValues = ContentValues()
                contentValues.put(EntregasEnum.unixtime_firma.value, unixtime)
                contentValues.put(ClientesEnum.lugar_entrega_id.value, lugar_entrega_id)
                contentValues.put(ClientesEnum.id_chofer.value, id_chofer)
                contentValues.put(ClientesEnum.cliente_id.value, cliente_id)
                contentValues.put(ClientesEnum.cliente_clave.value, cliente_clave)
                contentValues.put(EntregasEnum.lat.value, lat)
                contentValues.put(EntregasEnum.lng.value, lng)
                // Like the other entregas writers, saving coordinates resets syncronized to 0.
                contentValues.put(EntregasEnum.syncronized.value, 0)

                // Readable form of the query, used only for logging
                val sql2 =
                    "SELECT * FROM " + EntregasEnum.table.value + " " +
                    "WHERE " + ClientesEnum.lugar_entrega_id.value + " = " + "'" + lugar_entrega_id + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + "'" + id_chofer + "' " +
                    "AND " + ClientesEnum.cliente_id.value + " = " + "'" + cliente_id + "' " +
                    "AND " + ClientesEnum.cliente_clave.value + " = " + "'" + cliente_clave + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + Usuario.getValue(this.context, PrefsEnum.id_chofer) + ";"

                // The real lookup and update bind all values. As in the other entregas writers,
                // the id_chofer argument and the preference value must both match.
                val selection =
                    ClientesEnum.lugar_entrega_id.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ? " +
                    "AND " + ClientesEnum.cliente_id.value + " = ? " +
                    "AND " + ClientesEnum.cliente_clave.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ?"
                val selectionArgs = arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave,
                    Usuario.getValue(this.context, PrefsEnum.id_chofer).toString())

                LogUtility.logMessage("fetchCoords: " + sql2)

                val db = this.readableDatabase
                val cs = db.rawQuery("SELECT * FROM " + EntregasEnum.table.value + " WHERE " + selection + ";", selectionArgs)
                // Zero rows means insert. insert returns -1 on rejection and update returns the
                // number of rows changed, so both failures give false.
                if (cs.count == 0) {
                    val db = this.writableDatabase
                    val id = db.insert(EntregasEnum.table.value, null, contentValues)
                    reportToAWS("GUARDAR COORDS INSERT: $id - $sql2" )
                    if(id<=0){
                        LogUtility.logMessage("COORDS CANT BE SAVED")
                        saved=false
                    }else{
                        LogUtility.logMessage("COORDS SAVED")
                        saved=true
                    }
                } else {
                    val dbWritable = this.writableDatabase
                    val update = dbWritable.update(EntregasEnum.table.value, contentValues, selection, selectionArgs)
                    reportToAWS("GUARDAR COORDS UPDATE: $update - $sql2" )
                    if(update<=0){
                        LogUtility.logMessage("COORDS CANT BE UPDATED")
                        saved=false
                    }else{
                        LogUtility.logMessage("COORDS UPDATED")
                        saved=true
                    }
                }
                cs.close()
                // Closing here also closes the handle obtained through readableDatabase above,
                // because the helper caches one.
                this.writableDatabase.close()
            }else{
                reportToAWS("GUARDAR COORDS EMPTY: $lugar_entrega_id, $id_chofer, $cliente_id, $cliente_clave")
            }
        }

        return saved
    }
    /**
     * Stores a ruta_id for the client visit and sets syncronized_ruta to 0, inserting the entregas
     * row if it does not exist. Nothing is returned; failures are only logged, and a null context
     * or an empty key does nothing.
     */
    fun guardar_ruta_id(
        lugar_entrega_id: String, id_chofer: String, cliente_id: String,
        cliente_clave: String, foliosString: String, ruta_id: String){

        if(context!=null) {

            if (lugar_entrega_id != "" && id_chofer != "" && cliente_id != "" && cliente_clave != "") {

                val calendar = Calendar.getInstance()
                val unixtime = calendar.timeInMillis / 1000

                val contentValues = ContentValues()
                contentValues.put(EntregasEnum.unixtime_firma.value, unixtime)
                contentValues.put(ClientesEnum.lugar_entrega_id.value, lugar_entrega_id)
                contentValues.put(ClientesEnum.id_chofer.value, id_chofer)
                contentValues.put(ClientesEnum.cliente_id.value, cliente_id)
                contentValues.put(ClientesEnum.cliente_clave.value, cliente_clave)
                contentValues.put(EntregasEnum.ruta_id.value, ruta_id)
                contentValues.put(EntregasEnum.syncronized_ruta.value, 0)

                // Readable form of the query, used only for logging
                val sql2 =
                    "SELECT * FROM "+ EntregasEnum.table.value + " " +
                    "WHERE " + ClientesEnum.lugar_entrega_id.value + " = " + "'" + lugar_entrega_id + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + "'" + id_chofer + "' " +
                    "AND " + ClientesEnum.cliente_id.value + " = " + "'" + cliente_id + "' " +
                    "AND " + ClientesEnum.cliente_clave.value + " = " + "'" + cliente_clave + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + Usuario.getValue(context, PrefsEnum.id_chofer) + ";"

                val selection =
                    ClientesEnum.lugar_entrega_id.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ? " +
                    "AND " + ClientesEnum.cliente_id.value + " = ? " +
                    "AND " + ClientesEnum.cliente_clave.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ?"
                val selectionArgs = arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave,
                    Usuario.getValue(context, PrefsEnum.id_chofer).toString())

                LogUtility.logMessage("fetchEntrega: $sql2")

                val db = this.readableDatabase
                val cs = db.rawQuery("SELECT * FROM " + EntregasEnum.table.value + " WHERE " + selection + ";", selectionArgs)
                if (cs.count == 0) {
                    val dbWritable = this.writableDatabase
                    val insert = dbWritable.insert(EntregasEnum.table.value, null, contentValues);
                    if (insert > 0) {
                        LogUtility.logMessage("RUTA SAVED")
                    } else {
                        LogUtility.logMessage("RUTA CANT BE SAVED")
                    }
                } else {
                    val dbWritable = this.writableDatabase
                    val update = dbWritable.update(EntregasEnum.table.value, contentValues, selection, selectionArgs)
                    if (update > 0) {
                        LogUtility.logMessage("RUTA UPDATED")
                    } else {
                        LogUtility.logMessage("RUTA CANT BE UPDATED")
                    }
                }
                cs.close()
                this.writableDatabase.close()
            }
        }
    }
    /**
     * Sets or clears the en_ruta flag of the client visit, which areRutasInProcess and
     * cargar_enruta read; the Boolean is stored as 1 or 0. Returns true only when a row was
     * inserted or updated, and follows the same context, empty-key and upsert rules as
     * guardarCoordsCliente.
     */
    fun enRuta(
        context: Context?, lugar_entrega_id: String, id_chofer: String, cliente_id: String,
        cliente_clave: String, en_ruta: Boolean
    ): Boolean{

        var saved:Boolean=false

        if(this.context==null)
            this.context=context

        if(this.context!=null){

            if(lugar_entrega_id!="" && id_chofer!="" && cliente_id!="" && cliente_clave!=""){

                val calendar = Calendar.getInstance()
                val unixtime = calendar.timeInMillis/1000

                val contentValues = ContentValues()
                contentValues.put(EntregasEnum.unixtime_firma.value, unixtime)
                contentValues.put(ClientesEnum.lugar_entrega_id.value, lugar_entrega_id)
                contentValues.put(ClientesEnum.id_chofer.value, id_chofer)
                contentValues.put(ClientesEnum.cliente_id.value, cliente_id)
                contentValues.put(ClientesEnum.cliente_clave.value, cliente_clave)
                contentValues.put(EntregasEnum.en_ruta.value, en_ruta)
                // syncronized_ruta goes back to 0 on every change of the flag.
                contentValues.put(EntregasEnum.syncronized_ruta.value, 0)

                // Readable form of the query, used only for logging
                val sql2 =
                    "SELECT * FROM "+ EntregasEnum.table.value + " " +
                    "WHERE " + ClientesEnum.lugar_entrega_id.value + " = " + "'" + lugar_entrega_id + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + "'" + id_chofer + "' " +
                    "AND " + ClientesEnum.cliente_id.value + " = " + "'" + cliente_id + "' " +
                    "AND " + ClientesEnum.cliente_clave.value + " = " + "'" + cliente_clave + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + Usuario.getValue(this.context, PrefsEnum.id_chofer) + ";"

                val selection =
                    ClientesEnum.lugar_entrega_id.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ? " +
                    "AND " + ClientesEnum.cliente_id.value + " = ? " +
                    "AND " + ClientesEnum.cliente_clave.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ?"
                val selectionArgs = arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave,
                    Usuario.getValue(this.context, PrefsEnum.id_chofer).toString())

                LogUtility.logMessage("fetchEntrega: ${sql2}")

                val db = this.readableDatabase
                val cs = db.rawQuery("SELECT * FROM " + EntregasEnum.table.value + " WHERE " + selection + ";", selectionArgs)
                if (cs.count == 0) {
                    val dbWritable = this.writableDatabase
                    val insert = dbWritable.insert(EntregasEnum.table.value, null, contentValues);
                    if (insert > 0) {
                        LogUtility.logMessage("RUTA SAVED")
                        saved=true
                    } else {
                        LogUtility.logMessage("RUTA CANT BE SAVED")
                        saved=false
                    }
                    reportToAWS("GUARDAR EN RUTA INSERT: $insert - $sql2" )
                } else {
                    val dbWritable = this.writableDatabase
                    val update = dbWritable.update(EntregasEnum.table.value, contentValues, selection, selectionArgs)
                    if (update > 0) {
                        LogUtility.logMessage("RUTA UPDATED")
                        saved=true
                    } else {
                        LogUtility.logMessage("RUTA CANT BE UPDATED")
                        saved=false
                    }
                    reportToAWS("GUARDAR EN RUTA UPDATE: $update - $sql2" )
                }
                cs.close()
                this.writableDatabase.close()
            }else{
                reportToAWS("EMPTY enRuta: $lugar_entrega_id, $id_chofer, $cliente_id, $cliente_clave")
            }
        }

        return saved
    }
    /**
     * Stores the folios text of the client visit. checkUnsyncPartidas later parses it with
     * toFoliosJSON and reads a "folios" array from the result, and hasPendingData only counts rows
     * where it is not NULL. Same context, empty-key, upsert and return rules as
     * guardarCoordsCliente.
     */
    fun guardarFolios(
        context: Context?, lugar_entrega_id: String, id_chofer: String, cliente_id: String,
        cliente_clave: String, foliosString: String): Boolean{

        var saved:Boolean=false

        if(this.context==null)
            this.context=context

        if(this.context!=null){
            if(lugar_entrega_id!="" && id_chofer!="" && cliente_id!="" && cliente_clave!=""){

                val calendar = Calendar.getInstance()
                val unixtime = calendar.timeInMillis/1000

                val contentValues = ContentValues()
                contentValues.put(EntregasEnum.unixtime_firma.value, unixtime)
                contentValues.put(ClientesEnum.lugar_entrega_id.value, lugar_entrega_id)
                contentValues.put(ClientesEnum.id_chofer.value, id_chofer)
                contentValues.put(ClientesEnum.cliente_id.value, cliente_id)
                contentValues.put(ClientesEnum.cliente_clave.value, cliente_clave)
                contentValues.put(EntregasEnum.folios.value, foliosString)
                // Resets syncronized so the visit counts as unsent again.
                contentValues.put(EntregasEnum.syncronized.value, 0)

                // Readable form of the query, used only for logging
                val sql2 =
                    "SELECT * FROM "+ EntregasEnum.table.value + " " +
                    "WHERE " + ClientesEnum.lugar_entrega_id.value + " = " + "'" + lugar_entrega_id + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + "'" + id_chofer + "' " +
                    "AND " + ClientesEnum.cliente_id.value + " = " + "'" + cliente_id + "' " +
                    "AND " + ClientesEnum.cliente_clave.value + " = " + "'" + cliente_clave + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + Usuario.getValue(this.context, PrefsEnum.id_chofer) + ";"

                val selection =
                    ClientesEnum.lugar_entrega_id.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ? " +
                    "AND " + ClientesEnum.cliente_id.value + " = ? " +
                    "AND " + ClientesEnum.cliente_clave.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ?"
                val selectionArgs = arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave,
                    Usuario.getValue(this.context, PrefsEnum.id_chofer).toString())

                val db = this.readableDatabase
                val cs = db.rawQuery("SELECT * FROM " + EntregasEnum.table.value + " WHERE " + selection + ";", selectionArgs)

                if (cs.count == 0) {
                    val dbWritable = this.writableDatabase
                    val insert = dbWritable.insert(EntregasEnum.table.value, null, contentValues);
                    if (insert > 0) {
                        LogUtility.logMessage("FOLIOS SAVED")
                        saved=true
                    } else {
                        LogUtility.logMessage("FOLIOS CANT BE SAVED")
                        saved=false
                    }
                    reportToAWS("GUARDAR FOLIOS INSERT: $insert - $sql2" )
                } else {
                    val dbWritable = this.writableDatabase
                    val update = dbWritable.update(EntregasEnum.table.value, contentValues, selection, selectionArgs)
                    reportToAWS("GUARDAR FOLIOS UPDATE: $update - $sql2" )
                    if (update > 0) {
                        LogUtility.logMessage("FOLIOS UPDATED")
                        saved=true
                    } else {
                        LogUtility.logMessage("FOLIOS CANT BE UPDATED")
                        saved=false
                    }
                }
                cs.close()
                this.writableDatabase.close()
            }else{
                reportToAWS("EMPTY GUARDAR FOLIOS: $lugar_entrega_id, $id_chofer, $cliente_id, $cliente_clave, $foliosString")
            }
        }

        return saved
    }

    // Local database helper. These members write and update signature, photo and
    // delivery-status records of the partidas of a route.


    /* ---------------------------------------------------------------------------------------------
    Clientes
    *///-------------------------------------------------------------------------------------------

    fun guardarFirma(lugar_entrega_id: String, id_chofer: String, cliente_id: String, cliente_clave: String, base64String: String) {

        // Stores the Base64 signature text for the client visit and marks the visit unsent.
        // Returns silently with a null context; with any empty key or an empty signature it
        // reports and writes nothing.
        val context = this.context ?: return
        if (lugar_entrega_id == "" || id_chofer == "" || cliente_id == "" || cliente_clave == "" || base64String == "") {
            // The report carries the whole signature text.
            reportToAWS("GUARDAR FIRMA EMPTY: $lugar_entrega_id, $id_chofer, $cliente_id, $cliente_clave, $base64String")
            return
        }

        val unixtime = Calendar.getInstance().timeInMillis / 1000

        val values = ContentValues()
        values.put(EntregasEnum.unixtime_firma.value, unixtime)
        values.put(ClientesEnum.lugar_entrega_id.value, lugar_entrega_id)
        values.put(ClientesEnum.id_chofer.value, id_chofer)
        values.put(ClientesEnum.cliente_id.value, cliente_id)
        values.put(ClientesEnum.cliente_clave.value, cliente_clave)
        // The text goes into the column declared BLOB; cargarFirma reads it with getString and
        // decodes it, and checkUnsyncPartidas sends it as a string.
        values.put(EntregasEnum.firma.value, base64String)
        values.put(EntregasEnum.syncronized.value, 0)
        val query = "SELECT * FROM " + EntregasEnum.table.value + " WHERE " +
                ClientesEnum.lugar_entrega_id.value + " = ? AND " +
                ClientesEnum.id_chofer.value + " = ? AND " +
                ClientesEnum.cliente_id.value + " = ? AND " +
                ClientesEnum.cliente_clave.value + " = ? AND " +
                ClientesEnum.id_chofer.value + " = ?;"
        // The same five arguments serve the lookup and the update, the last being the preference
        // chofer id.
        val args = arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave, "${Usuario.getValue(context, PrefsEnum.id_chofer)}")
        val cursor = this.readableDatabase.rawQuery(query, args)

        if (cursor.count == 0){
            val insert = this.writableDatabase.insert(EntregasEnum.table.value, null, values)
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
            if (update > 0) {
                LogUtility.logMessage("FIRMA UPDATED")
            }
            else {
                LogUtility.logMessage("FIRMA CANT BE UPDATED")
            }
            reportToAWS("GUARDAR FIRMA UPDATE: $update - $query")
        }

        cursor.close()
        // Closes the shared handle, the same one readableDatabase returned above.
        this.writableDatabase.close()

    }

    /**
     * Stores a photo string on the partida matched by partida_id and asignacion_documentos_id, and
     * marks its acceptance as unsent with the current time. An empty partida_id or a null context
     * does nothing. A pair that matches no row leaves the table unchanged and is only logged.
     */
    fun guardarPhoto(partida_id: String, asignacion_documentos_id: String, photo: String) {

        if (this.context == null) return
        if (partida_id.length != 0) {

            val unixtime = Calendar.getInstance().timeInMillis / 1000

            val values = ContentValues()
            values.put(PartidasEnum.syncronized_aceptado.value, false)
            values.put(PartidasEnum.unixtime_aceptado.value, unixtime)
            // checkUnsyncPartidas sends foto in the not-delivered batch, and
            // updateDataSynchronizated clears it to "" once that batch is confirmed.
            values.put(PartidasEnum.foto.value, photo)
            val query = PartidasEnum.partida_id.value + " = ? AND " +
                        PartidasEnum.asignacion_documentos_id.value + " = ?"
            val update = this.writableDatabase.update(PartidasEnum.table.value, values, query, arrayOf(partida_id, asignacion_documentos_id))
            if (update > 0) {
                LogUtility.logMessage("Guardar foto partida update $update")
                // The table name is written literally here and the row is matched by partida_id
                // alone; this read only serves to log the stored photo.
                val select = "SELECT * FROM partidas WHERE partida_id = ?"
                val cursor = this.readableDatabase.rawQuery(select, arrayOf(partida_id))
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
     * Records the driver's accept decision for one partida and queues the acceptance for sync by
     * setting syncronized_aceptado false with the current time. Only rows left with aceptado = 1
     * are picked up by the acceptance queries of hasPendingData and checkUnsyncPartidas, and
     * checked_almacen decides which batch they join.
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
            // Each of these setters closes the shared handle after its single update.
            this.writableDatabase.close()
        }
    }

    /**
     * Writes only the confirmacion text and changes no sync flag, so this call alone queues
     * nothing. saveClientes and saveClientesV2 read the text, where "1" leads to aceptado true.
     */
    fun setConfirmacion(partida_id: String, asignacion_documentos_id: String, confirmacion: String) {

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
     * Stores the delivery date text and marks delivery unsent. getClientes filters partidas by
     * this exact text, and deletePartidasViejas keeps a partida whose fecha_entrega matches one of
     * the last four days in dd/MM/yyyy form.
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
     * Stores the non-delivery date and marks delivery unsent; once it is set, getClientes called
     * with an empty date no longer lists the partida.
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
     * Sets entregado with the current time and marks delivery unsent. In checkUnsyncPartidas only
     * rows with entregado = 1, checked_cliente = 0 and aceptado = 1 enter the not-delivered batch.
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
     * Sets the warehouse check and marks acceptance unsent. With aceptado = 1, a checked_almacen
     * of 0 sends the partida on its own as Partidas_No_Aceptadas, and 1 sends it grouped by folio
     * as Partidas_Aceptadas.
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
     * Stores the reason id and text for a non-delivery, clears checked_cliente and marks delivery
     * unsent with the current time. causa_noentrega_id is the value checkUnsyncPartidas sends in
     * the not-delivered batch.
     */
    fun setPartidaCausaNoEntrega(partida_id: String, asignacion_documentos_id: String, causa: Causa) {

        if (this.context == null) return
        if (partida_id.length != 0) {

            val unixtime = Calendar.getInstance().timeInMillis / 1000

            val values = ContentValues()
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

            // Logs the number of rows changed; 0 means no row had that pair of ids.
            LogUtility.logMessage("Set causa no entrega to partida $update")
        }
    }

    /**
     * Sets the client check and marks delivery unsent; when no row matches, the ids and the value
     * go to Crashlytics.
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
            if (update <= 0) {
                Crashlytics.log("CheckPartidaClienteError: $partida_id, $asignacion_documentos_id, $checked_cliente")
            }
            this.writableDatabase.close()
        }
    }




    /**
     * Finds the next batch of unsent local data and hands it to SyncManager. It checks five kinds
     * in a fixed order: single non-accepted partidas, accepted partidas grouped by folio,
     * not-delivered partidas, one signed entrega, then events. The first kind with rows goes to
     * dataNeedsToSync, or to rutaNeedsToGetRuta_ID for an entrega still lacking ruta_id, and the
     * method returns without syncDidEnd. Later kinds are reached only on a call where all earlier
     * ones are empty, and query errors are logged and treated as an empty kind.
     */
    @SuppressLint("Range")
    fun checkUnsyncPartidas(withRefToSyncManager: SyncManager){
        // Shared by the nested lookup and every stage; it is closed only on the final path where
        // all stages are empty.
        val db = this.readableDatabase

        // region GET PARTIDAS NO ACEPTADAS

        val partidaLocalSyncMsg =  "Sync DBManager: "

        // Variable para almacenar el array de maps con el contenido de las partidas.
        var partidas_no_aceptadas: ArrayList<HashMap<String, Any?>>? = null

        // Busca el documento del chofer actual con el folio dado; devuelve null si no existe.
        fun getDocumentBaseDocsyncTuple(folio: String): Documento? {
            var result: Documento? = null

            try {
                val query = "SELECT * FROM ${DocumentosEnum.table.value} " +
                        "WHERE ${DocumentosEnum.folio.value} = ? " +
                        "AND ${ClientesEnum.id_chofer.value} = ${Usuario.getValue(context, PrefsEnum.id_chofer)};"

                val cursor = db.rawQuery(query, arrayOf(folio))
                // If several documents of the chofer share the folio, only the first row is used.
                // A missing folio or an error gives null.
                if (cursor.count <= 0) {
                    LogUtility.logMessage("${partidaLocalSyncMsg} no hay documentos con Folio: $folio")

                } else {
                    if (!cursor.moveToFirst()) {
                        LogUtility.logMessage("${partidaLocalSyncMsg} no se pudo mover a la primer fila del Documento con Folio: $folio")

                    } else {
                        result = Documento(cursor)
                    }
                }
                cursor.close()

            } catch (e: Exception) {
                LogUtility.logMessage("SyncManager: getDocumentToSync Exception: $e")
            }

            return result
        }


        try {
            // query para rellenar el hash map de las partidas no aceptadas por chofer
            val query_1 = "SELECT * " +
                    "FROM ${PartidasEnum.table.value} t1, ${ClientesEnum.table.value} t2 " +
                    "WHERE t1.${PartidasEnum.syncronized_aceptado.value} = 0 " +
                    "AND t1.${PartidasEnum.checked_almacen.value} = 0 " +
                    "AND t1.${PartidasEnum.aceptado.value} = 1 " +
                    "AND t2.${ClientesEnum.id_chofer.value} = ${Usuario.getValue(context, PrefsEnum.id_chofer)};"

            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
            val cursor_1 = db.rawQuery(query_1, null)
            if(cursor_1.count <= 0){
                LogUtility.logMessage("${partidaLocalSyncMsg}No hubo partidas no aceptadas por chofer sin sincronizar")

            } else{
                if(!cursor_1.moveToFirst()){
                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover a la primer fila de ${PartidasEnum.table.value} / ${PartidasEnum.syncronized_aceptado.value} = 0")

                } else{
                    // In this do-while, continue jumps to the moveToNext test, so a partida whose
                    // document is missing is skipped without ending the loop.
                    do {
                        val partida = Partida(cursor_1)

                        val documento = getDocumentBaseDocsyncTuple(partida.folio)
                        if (documento == null){
                            LogUtility.logMessage("${partidaLocalSyncMsg} Documento devuelto con estado nulo")
                            continue
                        }

                        if (partidas_no_aceptadas == null){
                            partidas_no_aceptadas = ArrayList()
                        }

                        // One map per partida, with referencia_id and tipo_documento taken from
                        // its document; updateDataSynchronizated later marks the row by
                        // partida_id.
                        val data: HashMap<String, Any?> = HashMap()
                        data[PartidasEnum.referencia_id.value] = documento.referencia_id
                        data[DocumentosEnum.tipo_documento.value] = documento.tipo_documento
                        data[PartidasEnum.partida_id.value] = partida.partida_id
                        data[PartidasEnum.unixtime_aceptado.value] = partida.unixtime_aceptado

                        partidas_no_aceptadas.add(data)

                    } while (cursor_1.moveToNext())
                }
            }


            LogUtility.logMessage("${partidaLocalSyncMsg}Partidas no aceptadas sin sincronizar: ${partidas_no_aceptadas?.size}")

            cursor_1.close()

        } catch (e: Exception) {
            LogUtility.logMessage("SyncManager: partidas_no_aceptadas Exception: $e")
        }

        // Si encontramos registros que necesitan de una sincronización se llama al delegate en SyncManager para realizar la petición.
        if(partidas_no_aceptadas != null && partidas_no_aceptadas.size > 0) {
            // Hands over the batch and stops; the remaining stages wait for a later call.
            withRefToSyncManager.dataNeedsToSync(partidas_no_aceptadas, DataToSync.Partidas_No_Aceptadas)
            return
        }

        // endregion GET PARTIDAS NO ACEPTADAS

        // region GET PARTIDAS ACEPTADAS

        // Variable para almacenar el array de maps con el contenido de las partidas.
        var partidas_aceptadas: ArrayList<HashMap<String, Any?>>? = null

        // Second stage: the same unsent acceptance but with checked_almacen = 1, collapsed to one
        // map per document folio.
        try {
            // query para rellenar el array de partidas aceptadas por chofer
            val query_2 = "SELECT * " +
                    "FROM ${PartidasEnum.table.value} t1, ${ClientesEnum.table.value} t2 " +
                    "WHERE t1.${PartidasEnum.syncronized_aceptado.value} = 0 " +
                    "AND t1.${PartidasEnum.checked_almacen.value} = 1 " +
                    "AND t1.${PartidasEnum.aceptado.value} = 1 " +
                    "AND t2.${ClientesEnum.id_chofer.value} = ${Usuario.getValue(context, PrefsEnum.id_chofer)};"

            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
            val cursor_2 = db.rawQuery(query_2, null)
            if(cursor_2.count <= 0){
                LogUtility.logMessage("${partidaLocalSyncMsg}No hubo Partidas Marcadas como Aceptado por chofer sin sincronizar")

            } else{
                if(!cursor_2.moveToFirst()){
                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover a la primer fila de (set_marcado_completo)")

                } else{
                    do {
                        val partida = Partida(cursor_2)
                        var folio = partida.folio

                        val documento = getDocumentBaseDocsyncTuple(folio)
                        if (documento == null){
                            LogUtility.logMessage("${partidaLocalSyncMsg} Documento (set_marcado_completo) devuelto con estado nulo")
                            continue
                        }

                        if (partidas_aceptadas == null){
                            partidas_aceptadas = arrayListOf<HashMap<String, Any?>>()
                        }

                        // Linear scan over the maps built so far; the first partida seen for each
                        // folio supplies unixtime_aceptado. Example: three partidas of folio A and
                        // one of folio B give two maps.
                        var exists = false
                        for(map in partidas_aceptadas){
                            if ((map[DocumentosEnum.folio.value] as String) == documento.folio){
                                exists = true
                            }
                        }

                        if (!exists){
                            val data: HashMap<String, Any?> = HashMap()
                            data[DocumentosEnum.folio.value] = documento.folio
                            data[DocumentosEnum.cliente_id.value] = documento.cliente_id
                            data[DocumentosEnum.lugar_entrega_id.value] = documento.lugar_entrega_id
                            data[PartidasEnum.unixtime_aceptado.value] = partida.unixtime_aceptado

                            partidas_aceptadas.add(data)
                        }

                    } while (cursor_2.moveToNext())
                }
            }

            LogUtility.logMessage("${partidaLocalSyncMsg}Partidas Aceptadas por chofer sin sincronizar: ${partidas_aceptadas?.size}")

            cursor_2.close()

        } catch (e: Exception) {
            LogUtility.logMessage("SyncManager: partidas_aceptadas Exception: $e")
        }

        if(partidas_aceptadas != null && partidas_aceptadas.size > 0) {
            // updateDataSynchronizated marks every partida of each sent folio at once, matching
            // this grouping.
            withRefToSyncManager.dataNeedsToSync(partidas_aceptadas, DataToSync.Partidas_Aceptadas)
            return
        }

        // endregion GET PARTIDAS ACEPTADAS

        // region GET PARTIDAS NO ENTREGADAS

        // Variable para almacenar el array de maps con el contenido de las partidas.
        var partidas_no_entregadas: ArrayList<HashMap<String, Any?>>? = null

        // Third stage: accepted partidas with entregado = 1, checked_cliente = 0 and delivery
        // unsent. They are joined to their document by documento and to a client by cliente_id,
        // with the chofer taken from the document. Only six columns are selected, so Partida is
        // built from a cursor that holds just those columns.
        try {
            // query para rellenar el array de partidas NO entregadas por chofer
            val query_3 = "SELECT t1.partida_id, t1.foto, t1.causa_noentrega_id, t1.fecha_entrega, t2.referencia_id, t2.folio " +
                    "FROM partidas t1, documentos t2, clientes t3 " +
                    "WHERE t1.syncronized_entregado = 0 " +
                    "AND t1.checked_cliente = 0 " +
                    "AND t1.aceptado = 1 " +
                    "AND t1.entregado = 1 " +
                    "AND t1.documento = t2.documento " +
                    "AND t2.id_chofer = ${Usuario.getValue(context, PrefsEnum.id_chofer)} " +
                    "AND t2.cliente_id = t3.cliente_id;"

            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
            val cursor_3 = db.rawQuery(query_3, null)
            if(cursor_3.count <= 0){
                LogUtility.logMessage("${partidaLocalSyncMsg}No hubo partidas NO ENTREGADAS sin sincronizar")

            } else{
                if(!cursor_3.moveToFirst()){
                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover a la primer fila de ${PartidasEnum.table.value} / ${PartidasEnum.syncronized_aceptado.value} = 0")

                } else{
                    do {
                        val partida = Partida(cursor_3)

                        val documento = getDocumentBaseDocsyncTuple(partida.folio)
                        if (documento == null){
                            LogUtility.logMessage("${partidaLocalSyncMsg} Documento devuelto con estado nulo")
                            continue
                        }

                        if (partidas_no_entregadas == null){
                            partidas_no_entregadas = ArrayList()
                        }

                        val data: HashMap<String, Any?> = HashMap()
                        data[PartidasEnum.referencia_id.value] = documento.referencia_id
                        data[PartidasEnum.causa_noentrega_id.value] = partida.causa_noentrega_id
                        data[PartidasEnum.partida_id.value] = partida.partida_id
                        data[PartidasEnum.foto.value] = partida.foto
                        // The unixtime_cliente key carries the partida's fecha_entrega text.
                        data[PartidasEnum.unixtime_cliente.value] = partida.fecha_entrega

                        partidas_no_entregadas.add(data)

                    } while (cursor_3.moveToNext())
                }
            }


            LogUtility.logMessage("${partidaLocalSyncMsg}Partidas NO ENTREGADAS sin sincronizar: ${partidas_no_entregadas?.size}")

            cursor_3.close()

        } catch (e: Exception) {
            LogUtility.logMessage("SyncManager: partidas_no_entregadas Exception: $e")
        }

        // Si encontramos registros que necesitan de una sincronización se llama al delegate en SyncManager para realizar la petición.
        if(partidas_no_entregadas != null && partidas_no_entregadas.size > 0) {
            // updateDataSynchronizated marks each of these by partida_id and clears its foto.
            withRefToSyncManager.dataNeedsToSync(partidas_no_entregadas, DataToSync.Partidas_No_Entregadas)
            return
        }

        // endregion GET PARTIDAS NO ENTREGADAS

        // region GET DOCUMENTOS ENTREGADOS

        // Variable para almacenar el array de maps con el contenido de las entregas.
        var documentos_entregados: ArrayList<HashMap<String, Any?>>? = null

        // Fourth stage: unsent entregas of the chofer with firma and nombre_firma not NULL, oldest
        // unixtime_firma first. Each iteration skips the row, adds it and breaks, or hands it off
        // and returns, so the batch holds at most one entrega per call.
        try {
            // Query para extraer entregas que no se han sincronizado
            val query_4 = "SELECT * " +
                    "FROM ${EntregasEnum.table.value} " +
                    "WHERE ${EntregasEnum.syncronized.value} = 0 " +
                    "AND ${EntregasEnum.firma.value} IS NOT NULL " +
                    "AND ${EntregasEnum.nombre_firma.value} IS NOT NULL " +
                    "AND ${ClientesEnum.id_chofer.value} = ${Usuario.getValue(context, PrefsEnum.id_chofer)} " +
                    "ORDER BY unixtime_firma ASC;"

            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
            val cursor_4 = db.rawQuery(query_4, null)

            if(cursor_4.count <= 0){
                LogUtility.logMessage("${partidaLocalSyncMsg}No hubo Partidas ENTREGADAS sin sincronizar")
            } else{
                if(!cursor_4.moveToFirst()){
                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover a la primer fila de Partidas Entregadas")

                } else{

                    do {
                        // NULL columns become "", so the emptiness test below covers both cases.
                        var ruta_id = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.ruta_id.value)) ?: ""
                        var nombre_firma = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.nombre_firma.value)) ?: ""
                        var folios = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.folios.value)) ?: ""
                        var unixtime_firma = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.unixtime_firma.value)) ?: ""
                        var firma = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.firma.value)) ?: ""
                        var lat = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.lat.value)) ?: ""
                        var lng = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.lng.value)) ?: ""

                        // Rows missing folios, firma, nombre_firma or unixtime_firma are skipped,
                        // while ruta_id may still be empty at this point. On the last row the
                        // cursor is closed and the loop is left.
                        if (folios == "" || firma == "" || nombre_firma == "" || unixtime_firma == ""){
                            if (cursor_4.isLast) {
                                cursor_4.close()
                                LogUtility.logMessage("${partidaLocalSyncMsg}No hay más registros de docs entregados sin sincronizar, me saldré del do-while")
                                break
                            }
                            LogUtility.logMessage("${partidaLocalSyncMsg}La entrega actual aún no tiene firma, nombre firma, ruta_id o folios, pasaré a la sig iteración")
                        } else {
                            if (documentos_entregados == null){
                                documentos_entregados = arrayListOf<HashMap<String, Any?>>()
                            }

                            // region Set the Docs Sync Tuple

                            val data: HashMap<String, Any?> = HashMap()
                            data[EntregasEnum.firma.value] = firma

                            data[EntregasEnum.nombre_firma.value] = nombre_firma

                            // region SHIELD

                            val jFoliosArray = JSONArray()
                            // folios_list keeps every non-empty folio for the client query below.
                            // jFoliosArray only gets folios whose document exists, as objects with
                            // almacen_id and folio.
                            val folios_list = ArrayList<String>()

                            // The stored folios text is turned into JSON by toFoliosJSON; input
                            // that does not parse throws here and ends the whole block through the
                            // catch.
                            val json = JSONObject(folios.toFoliosJSON)
                            // Text without a "folios" key leaves jFoliosArray as the empty array
                            // "[]", which is still sent.
                            if(json.has("folios")) { // { "folios" : [] }
                                val folios_array = json.optJSONArray("folios")
                                if (folios_array.length() > 0){

                                    for (folio_index in 0..((folios_array.length() - 1))){
                                        // optString with the default "" turns a missing entry into
                                        // "", which is then skipped.
                                        val folio = folios_array.optString(folio_index, "")

                                        if (folio != ""){
                                            folios_list.add(folio)

                                            val documento = getDocumentBaseDocsyncTuple(folio)
                                            if (documento != null) {
                                                val almacen_id = documento.almacen_id

                                                val obj = JSONObject()
                                                obj.put("almacen_id", almacen_id)
                                                obj.put("folio", folio)
                                                jFoliosArray.put(obj)
                                            }
                                        }
                                    }
                                }
                            }

                            // The JSON array text replaces the stored folios text in the map sent
                            // to the server.
                            data[EntregasEnum.folios.value] = jFoliosArray.toString()

                            // endregion SHIELD

                            data[EntregasEnum.ruta_id.value] = ruta_id
                            data[EntregasEnum.unixtime_firma.value] = unixtime_firma

                            data[EntregasEnum.lat.value] = lat
                            data[EntregasEnum.lng.value] = lng

                            // MARK: - Get Ruta ID

                            if (ruta_id != ""){
                                // When a ruta_id is already stored, this entrega alone is the
                                // batch and the loop ends.
                                documentos_entregados.add(data)

                                break
                            }

                            // Llena el query con la información retornada por el cursor_4.
                            val select_part = " WHERE t1.${ClientesEnum.lugar_entrega_id.value} = t2.${ClientesEnum.lugar_entrega_id.value}" +
                                    " AND t1.${ClientesEnum.id_chofer.value} = ${Usuario.getValue(context, PrefsEnum.id_chofer)}" +
                                    " AND t2.${DocumentosEnum.folio} IN (" +
                                    folios_list.joinToString(",") { "?" } +
                                    ");"

                            // El 'ruta_id' está vacío. Realiza un query para obtener la información necesaria para mandar a traer este id desde el servidor.
                            val cliente_query = "SELECT * " +
                                    "FROM ${ClientesEnum.table.value} t1, ${DocumentosEnum.table.value} t2" +
                                    select_part

                            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
                            val cliente_cursor = db.rawQuery(cliente_query, folios_list.toTypedArray())
                            // Otherwise the client behind the folios is looked up: matched to the
                            // document on lugar_entrega_id, to the chofer id, and with one ? per
                            // folio in folios_list. With no client the row is skipped.
                            if(cliente_cursor.count <= 0){
                                LogUtility.logMessage("${partidaLocalSyncMsg}No encontré cliente para los documentos: $folios, me brincaré a la sig iteración.")

                                cliente_cursor.close()

                            } else{
                                if(!cliente_cursor.moveToFirst()) {
                                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover al primer cursor de: cliente_cursor (set_ruta)")

                                    cliente_cursor.close()

                                } else {
                                    // Only the first matching client is used.
                                    val cliente = Cliente(cliente_cursor)

                                    // The request carries the client's camion_id, its
                                    // lugar_entrega_id twice, cliente_id, an empty string,
                                    // unixtime_firma and nombre_firma, in this order; the prepared
                                    // map, with ruta_id still empty, goes along with it.
                                    val process = SyncManager.Process_To_Get_RutaID(
                                            cliente.camion_id,
                                            cliente.lugar_entrega_id,
                                            cliente.cliente_id,
                                            "",
                                            unixtime_firma,
                                            nombre_firma,
                                            cliente.lugar_entrega_id)

                                    // cursor_4 is closed before the callback because the method
                                    // returns right after it.
                                    cursor_4.close()

                                    // Notifica al delegado que necesita hacer una petición para obtener el ruta_id
                                    withRefToSyncManager.rutaNeedsToGetRuta_ID(
                                            process,
                                            DataToSync.Ruta_ID,
                                            data
                                    )

                                    cliente_cursor.close()

                                    return
                                }
                            }
                        }

                    } while (cursor_4.moveToNext())
                }
            }

            LogUtility.logMessage("${partidaLocalSyncMsg}Partidas ENTREGADAS sin sincronizar: ${documentos_entregados?.size}")

            cursor_4.close()

        } catch (e: Exception) {
            LogUtility.logMessage("SyncManager: partidas_entregadas Exception: $e")
        }

        if(documentos_entregados != null && documentos_entregados.size > 0) {
            withRefToSyncManager.dataNeedsToSync(documentos_entregados, DataToSync.Documentos_Entregados)
            return
        }

        // endregion GET DOCUMENTOS ENTREGADOS

        // region GET EVENTOS

        var eventos: ArrayList<HashMap<String, Any?>>? = null

        // Fifth stage: every unsent event whatever its chofer or tipo, each sent with its _id so
        // updateDataSynchronizated can mark that single row.
        try {
            val query_5 = "SELECT * FROM ${EventosEnum.table.value} WHERE ${EventosEnum.syncronized.value} = 0;"

            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
            val cursor_5 = db.rawQuery(query_5, null)
            if (cursor_5.count <= 0) {
                LogUtility.logMessage("${partidaLocalSyncMsg}No hubo eventos sin sincronizar")

            } else {
                if (!cursor_5.moveToFirst()) {
                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover a la primer fila de ${EventosEnum.table.value}")

                } else {
                    do {
                        val evento = Evento(cursor_5)

                        if (eventos == null){
                            eventos = arrayListOf<HashMap<String, Any?>>()
                        }

                        val data: HashMap<String, Any?> = HashMap()
                        data[EventosEnum._id.value] = evento._id
                        data[EventosEnum.s_usuario.value] = evento.s_usuario
                        data[EventosEnum.tipo_evento_id.value] = evento.tipo_evento_id
                        data[EventosEnum.almacen_id.value] = evento.almacen_id
                        data[EventosEnum.id_chofer.value] = evento.id_chofer
                        data[EventosEnum.unix_time.value] = evento.unix_time
                        data[EventosEnum.lat.value] = evento.lat
                        data[EventosEnum.lng.value] = evento.lng
                        data[EventosEnum.lat_pin.value] = evento.lat_pin
                        data[EventosEnum.lng_pin.value] = evento.lng_pin
                        data[EventosEnum.observa.value] = evento.observa

                        eventos.add(data)

                    } while (cursor_5.moveToNext())
                }
            }


            LogUtility.logMessage("${partidaLocalSyncMsg}Eventos sin sincronizar: ${eventos?.size}")

            cursor_5.close()

        } catch (e: Exception) {
            LogUtility.logMessage("SyncManager: eventos Exception: $e")
        }

        if(eventos != null && eventos.size > 0) {
            withRefToSyncManager.dataNeedsToSync(eventos, DataToSync.Eventos)
            return
        }

        LogUtility.logMessage("${partidaLocalSyncMsg}No hay registros que sincronizar")

        // Reached only when all five stages found nothing; the shared handle is closed before the
        // end is signalled.
        this.writableDatabase.close()

        // syncDidEnd is called only on this path; each earlier return leaves the end to a later
        // call.
        withRefToSyncManager.syncDidEnd("$partidaLocalSyncMsg No hay registros que sincronizar")
    }


    /**
     * Applies the server's confirmation for one item of a batch built by checkUnsyncPartidas,
     * chosen by forDataSync; each branch reads the keys its stage put into the map. In most
     * branches a missing or non-String value becomes "" and then matches no row. Ruta_ID casts
     * strictly, so a missing key throws and is only logged. Kinds without a branch do nothing.
     */
    fun updateDataSynchronizated(withData: HashMap<String, Any?>, forDataSync: DataToSync, withRefToSyncManager: SyncManager?) {
        when (forDataSync) {
            // Marks acceptance synced and sets aceptado false for every row with that partida_id,
            // which also keeps those rows out of the acceptance queries from then on.
            DataToSync.Partidas_No_Aceptadas -> {
                try {
                    val values = ContentValues()
                    values.put(PartidasEnum.syncronized_aceptado.value, true)
                    values.put(PartidasEnum.aceptado.value, false)
                    val whereClause = "${PartidasEnum.partida_id.value} = ?"
                    val rowsAffected = this.writableDatabase.update(PartidasEnum.table.value, values, whereClause, arrayOf(withData["partida_id"] as? String ?: ""))
                    LogUtility.logMessage("Sync DBManager:  Partida NO ACEPTADA actualizada: $rowsAffected para la partida id: ${withData.get("partida_id") as? String ?: ""}")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Partidas_No_Aceptadas Exception: $e")
                }
            }
            // Marks acceptance synced on every partida of the folio, matching the per-folio
            // grouping of the second stage.
            DataToSync.Partidas_Aceptadas -> {
                try {
                    val values = ContentValues()
                    values.put(PartidasEnum.syncronized_aceptado.value, true)
                    val whereClause = "${DocumentosEnum.folio.value} = ?"
                    val rowsAffected = this.writableDatabase.update(PartidasEnum.table.value, values, whereClause, arrayOf(withData[DocumentosEnum.folio.value] as? String ?: ""))
                    LogUtility.logMessage("Sync DBManager:  Partida ACEPTADA actualizada: $rowsAffected para la partida con folio: ${withData.get(DocumentosEnum.folio.value) as? String ?: ""}")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Partidas_Aceptadas Exception: $e")
                }
            }
            // Marks delivery synced for every row with that partida_id and clears its stored
            // photo.
            DataToSync.Partidas_No_Entregadas -> {
                try {
                    val values = ContentValues()
                    values.put(PartidasEnum.syncronized_entregado.value, true)
                    values.put(PartidasEnum.foto.value, "")
                    val partidaID = withData["partida_id"] as? String ?: ""
                    val whereClause = "${PartidasEnum.partida_id.value} = ?"
                    val rowsAffected = this.writableDatabase.update(PartidasEnum.table.value, values, whereClause, arrayOf(partidaID))
                    LogUtility.logMessage("Sync DBManager:  Partida NO ENTREGADA actualizada: $rowsAffected para la partida id: $partidaID")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Partidas_No_Entregadas Exception: $e")
                }
            }
            // A sent entrega is deleted rather than flagged. It is matched by unixtime_firma
            // alone, so any other entregas row stamped in the same second is deleted too.
            DataToSync.Documentos_Entregados -> {
                try {
                    val unixtime = withData[EntregasEnum.unixtime_firma.value] as? String ?: ""
                    val db: SQLiteDatabase = this.readableDatabase
                    LogUtility.logMessage("Sync DBManager:  Eliminando el Documento ENTREGADO para unix_timeFirma: $unixtime")
                    val whereClause = EntregasEnum.unixtime_firma.value + " = ?"
                    if (db.delete(EntregasEnum.table.value, whereClause, arrayOf(unixtime)) > 0) {
                        LogUtility.logMessage("Delete entrega ok unix_time $unixtime}")
                    } else {
                        LogUtility.logMessage("Sync DBManager:  Error delete tabla entregas unix_time: $unixtime")
                    }
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Documentos_Entregados Exception: $e")
                }
            }
            // Stores the ruta_id obtained for the entrega and sets syncronized_ruta true, matching
            // by unixtime_firma and lugar_entrega_id. The map must carry ruta_id,
            // lugar_entrega_id, nombre_firma and unixtime_firma as Strings. When the update
            // matches, the next checkUnsyncPartidas call takes the path for an entrega that has a
            // ruta_id and sends it.
            DataToSync.Ruta_ID -> {
                try {
                    val db = this.writableDatabase
                    val values = ContentValues()
                    val rutaID = withData.get(EntregasEnum.ruta_id.value.toString()) as String
                    val lugarEntregaID = withData.get(ClientesEnum.lugar_entrega_id.value.toString()) as String
                    values.put(EntregasEnum.ruta_id.value, rutaID)
                    values.put(EntregasEnum.syncronized_ruta.value, true)
                    val nombreFirmaStr = withData.get(EntregasEnum.nombre_firma.value) as String
                    val unixtime_firma = withData.get(EntregasEnum.unixtime_firma.value) as String
                    val whereClause = EntregasEnum.unixtime_firma.value + " = ? AND " +
                            ClientesEnum.lugar_entrega_id + " = ?"
                    val rowsAffected = db.update(EntregasEnum.table.value, values, whereClause, arrayOf(unixtime_firma, lugarEntregaID))
                    LogUtility.logMessage("Sync DBManager:  RutaID actualizada: $rowsAffected para el nombre de firma y fecha: $nombreFirmaStr $unixtime_firma")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Ruta_ID Exception: $e")
                }
            }
            // Stamps the sync time in seconds and sets syncronized to 1 for the single event with
            // that _id.
            DataToSync.Eventos -> {
                try {
                    val db = this.writableDatabase
                    val values = ContentValues()
                    val date = Calendar.getInstance()
                    val unixtime = (date.timeInMillis / 1000).toInt()
                    values.put(EventosEnum.syncronized_unix_time.value, unixtime)
                    values.put(EventosEnum.syncronized.value, 1)
                    val _id = withData.get(EventosEnum._id.value) as? String ?: ""
                    val whereClause = EventosEnum._id.value + " = ?"
                    val rowsAffected = db.update(EventosEnum.table.value, values, whereClause, arrayOf(_id))
                    LogUtility.logMessage("Sync DBManager:  Evento actualizado: $rowsAffected para el _id: $_id")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateData Synchronizated Eventos Exception: $e")
                }
            }
            else -> {
            }
        }
    }

    /**
     * Deletes finished partidas from older days. Rows with a fecha_entrega or fecha_no_entrega are
     * read; rows whose fecha_entrega is today or one of the three days before are kept; the rest
     * are deleted when their acceptance is synchronized.
     */
    fun deletePartidasViejas() {
        // Dates are compared as dd/MM/yyyy text, so a stored date is kept only if it uses exactly
        // that form. Example: on day 10 of a month, days 10, 9, 8 and 7 are kept.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val calendar = Calendar.getInstance()
        val fechaHoy = sdf.format(calendar.time)
        // Calendar.add moves across month and year boundaries, so on day 1 the earlier strings are
        // the last days of the previous month.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val ayer = sdf.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val anteAyer = sdf.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val anteAnteAyer = sdf.format(calendar.time)
        try {
            // Rows come from partidas paired with clientes rows. Only fecha_entrega decides the
            // keep test below, so a row with only fecha_no_entrega set is never kept because of
            // its date.
            val query = "SELECT * FROM " + PartidasEnum.table.value + " t1, " + ClientesEnum.table.value + " t2 " +
                    "WHERE t1." + PartidasEnum.fecha_entrega.value +
                    " != '' OR t1." + PartidasEnum.fecha_no_entrega.value + " != '' AND t2." + ClientesEnum.id_chofer.value +
                    " = ?"
            val c = this.writableDatabase.rawQuery(query, arrayOf(Usuario.getValue(context, PrefsEnum.id_chofer).toString()))
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    for (i in 0..(c.count - 1)) {
                        if (c.moveToPosition(i) == false)
                            continue

                        val p = Partida(c)
                        // Partidas delivered today or in the previous three days are kept
                        if (p.fecha_entrega == fechaHoy || p.fecha_entrega == ayer || p.fecha_entrega == anteAyer || p.fecha_entrega == anteAnteAyer) {
                            continue
                        }

                        // Only the acceptance flag decides deletion, and a NULL flag counts as
                        // synchronized.
                        val sync1 = p.syncronized_aceptado ?: true
                        val sync2 = p.syncronized_entregado ?: true

                        if (sync1) {
                            LogUtility.logMessage("Deleting partida")
                            val sql = PartidasEnum.partida_id.value + " = ? AND " +
                                    PartidasEnum.asignacion_documentos_id.value + " = ?"
                            // Deletes by partida_id and asignacion_documentos_id, the same pair
                            // the setters use.
                            if (this.writableDatabase.delete(PartidasEnum.table.value.toString(), sql, arrayOf("${p.partida_id}", "${p.asignacion_documentos_id}")) > 0) {
                                LogUtility.logMessage("Delete partida OK")
                            } else {
                                Crashlytics.log("Error al borrar partida: $sql")
                            }
                        }
                    }
                }
            }
            c.close()
        } catch (ex: Exception) {
            // An error stops the pass, and deletions already done remain.
            Crashlytics.logException(ex)
            LogUtility.logMessage("DeletePartidasEx: $ex")
        }
    }

    /**
     * Empties all five tables for every chofer while keeping their definitions; the handle stays
     * open.
     */
    fun clearDB() {
        val db = writableDatabase
        for (table in arrayOf(EventosEnum.table.value, EntregasEnum.table.value, ClientesEnum.table.value, DocumentosEnum.table.value, PartidasEnum.table.value)) {
            db.delete(table, null, null)
        }
    }
}
