package com.bravidor.entregas.Database

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Documento
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Items.getToFoliosJSON
import com.bravidor.entregas.SyncManager.SyncManager
import com.bravidor.entregas.Utility.DataToSync
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the pending-sync batches for the current chofer, one kind at a time. Each kind is checked
 * in order: unaccepted partidas, accepted partidas, undelivered partidas, signed deliveries, then
 * eventos. The first non-empty batch goes to the SyncManager and the method returns. So a later
 * kind is looked at only on a call where every earlier kind came back empty.
 */
public class DBManager(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {

    private lateinit var context: Context

    /**
     * getColumnIndex can return -1 for a missing column, which the Range lint check flags; the
     * suppression covers the lookups on the entregas cursor below.
     */
    @SuppressLint("Range")
    fun checkUnsyncPartidas(withRefToSynManager: SyncManager){
        // One readable handle is shared by every query in this method, including the nested folio
        // lookup, and it is only closed on the final path where nothing was found.
        val db = this.readableDatabase

        // region GET PARTIDAS NO ACEPTADAS

        val partidaLocalSyncMsg =  "Sync DBManager: "

        // Variable para almacenar el array de maps con el contenido de las partidas.
        var partidas_no_aceptadas: ArrayList<HashMap<String, Any>>? = null

        // Busca el documento del chofer actual con el folio dado; devuelve null si no existe.
        fun getDocumentBaseDocsyncTuple(folio: String): Documento? {
            // Stays null when there is no row, when moving to the first row fails, or when the
            // query throws, so callers treat all three cases alike and skip the partida.
            var result: Documento? = null

            try {
                val querry = "SELECT * FROM ${DocumentosEnum.table.value} " +
                        "WHERE ${DocumentosEnum.folio.value} = ? " +
                        "AND ${ClientesEnum.id_chofer.value} = ${Usuario.getValue(getContext(), PrefsEnum.id_chofer)};"

                // The folio is bound as a parameter, while id_chofer is spliced into the SQL text
                // as read from preferences.
                val cursor = db.rawQuery(querry, arrayOf(folio))
                // An empty result is logged and yields null; if several rows match, only the first
                // one becomes the Documento.
                if (cursor.count <= 0) {
                    LogUtility.logMessage("${partidaLocalSyncMsg} no hay documentos con Folio: $folio")

                } else {
                    if (!cursor.moveToFirst()) {
                        LogUtility.logMessage("${partidaLocalSyncMsg} no se pudo mover a la primer fila del Documento con Folio: $folio")

                    } else {
                        result = Documento(cursor)
                    }
                }
                // This close is skipped if Documento(cursor) throws, because the catch below only
                // logs the error.
                cursor.close()

            } catch (e: Exception) {
                LogUtility.logMessage("SyncManager: getDocumentToSync Exception: $e")
            }

            return result
        }


        // Any exception in this block is only logged; the batch collected so far is still checked
        // and sent below.
        try {
            // query para rellenar el hash map de las partidas no aceptadas por chofer
            val querry_1 = "SELECT * " +
                    "FROM ${PartidasEnum.table.value} t1, ${ClientesEnum.table.value} t2 " +
                    "WHERE t1.${PartidasEnum.syncronized_aceptado.value} = 0 " +
                    "AND t1.${PartidasEnum.checked_almacen.value} = 0 " +
                    "AND t1.${PartidasEnum.aceptado.value} = 1 " +
                    "AND t2.${ClientesEnum.id_chofer.value} = ${Usuario.getValue(context, PrefsEnum.id_chofer)};"

            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
            val cursor_1 = db.rawQuery(querry_1, null)
            // count <= 0 means no rows, and the null list then makes the send check below skip
            // this kind.
            if(cursor_1.count <= 0){
                LogUtility.logMessage("${partidaLocalSyncMsg}No hubo partidas no aceptadas por chofer sin sincronizar")

            } else{
                if(!cursor_1.moveToFirst()){
                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover a la primer fila de ${PartidasEnum.table.value} / ${PartidasEnum.syncronized_aceptado.value} = 0")

                } else{
                    // Each row is a join of partidas with clientes, filtered by id_chofer, and
                    // Partida reads its fields from that joined row.
                    do {
                        val partida = Partida(cursor_1)

                        // A partida whose folio has no document for this chofer is left out of the
                        // batch; continue still advances through moveToNext in the while
                        // condition.
                        val documento = getDocumentBaseDocsyncTuple(partida.folio)
                        if (documento == null){
                            LogUtility.logMessage("${partidaLocalSyncMsg} Documento devuelto con estado nulo")
                            continue
                        }

                        // The list is created lazily, so it stays null if every row was skipped;
                        // the send check treats that the same as empty.
                        if (partidas_no_aceptadas == null){
                            partidas_no_aceptadas = ArrayList()
                        }

                        val data: HashMap<String, Any> = HashMap()
                        data[PartidasEnum.referencia_id.value] = documento.referencia_id
                        data[DocumentosEnum.tipo_documento.value] = documento.tipo_documento
                        data[PartidasEnum.partida_id.value] = partida.partida_id
                        data[PartidasEnum.unixtime_aceptado.value] = partida.unixtime_aceptado

                        partidas_no_aceptadas.add(data)

                    } while (cursor_1.moveToNext())
                }
            }


            // Logs "null" rather than 0 when nothing was collected.
            LogUtility.logMessage("${partidaLocalSyncMsg}Partidas no aceptadas sin sincronizar: ${partidas_no_aceptadas?.size}")

            cursor_1.close()

        } catch (e: Exception) {
            LogUtility.logMessage("SyncManager: partidas_no_aceptadas Exception: $e")
        }

        // Si encontramos registros que necesitan de una sincronización se llama al delegate en SyncManager para realizar la petición.
        if(partidas_no_aceptadas != null && partidas_no_aceptadas.size > 0) {
            // Only this batch is handed off in this call; the remaining kinds wait for the next
            // call.
            withRefToSynManager.dataNeedsToSync(partidas_no_aceptadas, DataToSync.Partidas_No_Aceptadas)
            return
        }

        // endregion GET PARTIDAS NO ACEPTADAS

        // region GET PARTIDAS ACEPTADAS

        // Variable para almacenar el array de maps con el contenido de las partidas.
        var partidas_aceptadas: ArrayList<HashMap<String, Any>>? = null

        // Same shape as the previous block, but restricted to partidas already checked at the
        // almacen (checked_almacen = 1).
        try {
            // query para rellenar el array de partidas aceptadas por chofer
            val querry_2 = "SELECT * " +
                    "FROM ${PartidasEnum.table.value} t1, ${ClientesEnum.table.value} t2 " +
                    "WHERE t1.${PartidasEnum.syncronized_aceptado.value} = 0 " +
                    "AND t1.${PartidasEnum.checked_almacen.value} = 1 " +
                    "AND t1.${PartidasEnum.aceptado.value} = 1 " +
                    "AND t2.${ClientesEnum.id_chofer.value} = ${Usuario.getValue(context, PrefsEnum.id_chofer)};"

            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
            val cursor_2 = db.rawQuery(querry_2, null)
            if(cursor_2.count <= 0){
                LogUtility.logMessage("${partidaLocalSyncMsg}No hubo Partidas Marcadas como Aceptado por chofer sin sincronizar")

            } else{
                if(!cursor_2.moveToFirst()){
                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover a la primer fila de (set_marcado_completo)")

                } else{
                    do {
                        val partida = Partida(cursor_2)
                        var folio = partida.folio

                        // A missing document skips the row without adding anything to the batch.
                        val documento = getDocumentBaseDocsyncTuple(folio)
                        if (documento == null){
                            LogUtility.logMessage("${partidaLocalSyncMsg} Documento (set_marcado_completo) devuelto con estado nulo")
                            continue
                        }

                        if (partidas_aceptadas == null){
                            partidas_aceptadas = arrayListOf<HashMap<String, Any>>()
                        }

                        // Keeps only one entry per folio: several accepted partidas of the same
                        // document collapse into the first one seen, and that first one's
                        // unixtime_aceptado is the one kept. For example, three partidas of folio
                        // A and one of folio B give two entries.
                        var exists = false
                        for(map in partidas_aceptadas){
                            // The cast relies on every entry in this list having a folio string
                            // under this key, which holds because the block below always sets it.
                            if ((map[DocumentosEnum.folio.value] as String) == documento.folio){
                                exists = true
                            }
                        }

                        if (!exists){
                            val data: HashMap<String, Any> = HashMap()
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
            withRefToSynManager.dataNeedsToSync(partidas_aceptadas, DataToSync.Partidas_Aceptadas)
            return
        }

        // endregion GET PARTIDAS ACEPTADAS

        // region GET PARTIDAS NO ENTREGADAS

        // Variable para almacenar el array de maps con el contenido de las partidas.
        var partidas_no_entregadas: ArrayList<HashMap<String, Any>>? = null

        // This query uses literal table and column names instead of the enum values, and links
        // partidas to documentos by the documento column.
        try {
            // query para rellenar el array de partidas NO entregadas por chofer
            val querry_3 = "SELECT t1.partida_id, t1.foto, t1.causa_noentrega_id, t2.referencia_id, t2.folio " +
                    "FROM partidas t1, documentos t2, clientes t3 " +
                    "WHERE t1.syncronized_entregado = 0 " +
                    "AND t1.checked_cliente = 0 " +
                    "AND t1.aceptado = 1 " +
                    "AND t1.entregado = 1 " +
                    "AND t1.documento = t2.documento " +
                    "AND t2.id_chofer = ${Usuario.getValue(context, PrefsEnum.id_chofer)} " +
                    "AND t2.cliente_id = t3.cliente_id;"

            // Si no hay cursores para iterar, entonces no hay nada que sincronizar.
            val cursor_3 = db.rawQuery(querry_3, null)
            if(cursor_3.count <= 0){
                LogUtility.logMessage("${partidaLocalSyncMsg}No hubo partidas NO ENTREGADAS sin sincronizar")

            } else{
                if(!cursor_3.moveToFirst()){
                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover a la primer fila de ${PartidasEnum.table.value} / ${PartidasEnum.syncronized_aceptado.value} = 0")

                } else{
                    do {
                        // Partida is built from a cursor that only holds partida_id, foto,
                        // causa_noentrega_id, referencia_id and folio.
                        val partida = Partida(cursor_3)

                        val documento = getDocumentBaseDocsyncTuple(partida.folio)
                        if (documento == null){
                            LogUtility.logMessage("${partidaLocalSyncMsg} Documento devuelto con estado nulo")
                            continue
                        }

                        if (partidas_no_entregadas == null){
                            partidas_no_entregadas = ArrayList()
                        }

                        val data: HashMap<String, Any> = HashMap()
                        data[PartidasEnum.referencia_id.value] = documento.referencia_id
                        data[PartidasEnum.causa_noentrega_id.value] = partida.causa_noentrega_id
                        data[PartidasEnum.partida_id.value] = partida.partida_id
                        data[PartidasEnum.foto.value] = partida.foto
                        // The value under the unixtime_cliente key comes from the partida's
                        // fecha_entrega.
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
            withRefToSynManager.dataNeedsToSync(partidas_no_entregadas, DataToSync.Partidas_No_Entregadas)
            return
        }

        // endregion GET PARTIDAS NO ENTREGADAS

        // region GET DOCUMENTOS ENTREGADOS

        // Variable para almacenar el array de maps con el contenido de las entregas.
        var documentos_entregados: ArrayList<HashMap<String, Any>>? = null

        // The entregas rows are ordered by unixtime_firma, so the oldest signature is handled
        // first. At most one entrega is sent per call, because the loop breaks after the first
        // complete row.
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
                        // Null columns become empty strings, so the completeness check below only
                        // has to compare against "".
                        var ruta_id = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.ruta_id.value)) ?: ""
                        var nombre_firma = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.nombre_firma.value)) ?: ""
                        var folios = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.folios.value)) ?: ""
                        var unixtime_firma = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.unixtime_firma.value)) ?: ""
                        var firma = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.firma.value)) ?: ""
                        var lat = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.lat.value)) ?: ""
                        var lng = cursor_4.getString(cursor_4.getColumnIndex(EntregasEnum.lng.value)) ?: ""

                        // A row missing folios, firma, nombre_firma or unixtime_firma is skipped.
                        // If it is the last row, the cursor is closed early and the loop is left.
                        if (folios == "" || firma == "" || nombre_firma == "" || unixtime_firma == ""){
                            // Leaving through this break still reaches the cursor_4.close() after
                            // the loop, so that cursor is closed twice.
                            if (cursor_4.isLast) {
                                cursor_4.close()
                                LogUtility.logMessage("${partidaLocalSyncMsg}No hay más registros de docs entregados sin sincronizar, me saldré del do-while")
                                break
                            }
                            LogUtility.logMessage("${partidaLocalSyncMsg}La entrega actual aún no tiene firma, nombre firma, ruta_id o folios, pasaré a la sig iteración")
                        } else {
                            if (documentos_entregados == null){
                                documentos_entregados = arrayListOf<HashMap<String, Any>>()
                            }

                            // region Set the Docs Sync Tuple

                            val data: HashMap<String, Any> = HashMap()
                            data[EntregasEnum.firma.value] = firma

                            data[EntregasEnum.nombre_firma.value] = nombre_firma

                            // region SHIELD

                            val jFoliosArray = JSONArray()
                            val folios_list = ArrayList<String>()

                            // The stored folios text is turned into JSON by getToFoliosJSON; input
                            // that does not parse throws here and ends the whole block through the
                            // catch.
                            val json = JSONObject(getToFoliosJSON(folios))
                            if(json.has("folios")) { // { "folios" : [] }
                                val folios_array = json.optJSONArray("folios")
                                // optJSONArray returns null when "folios" is present but is not an
                                // array, and length() on it would throw into the catch.
                                if (folios_array.length() > 0){

                                    // Empty folio strings are dropped. Folios with no local
                                    // document still go into folios_list for the cliente query,
                                    // but they are left out of jFoliosArray.
                                    for (folio_index in 0..((folios_array.length() - 1))){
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

                            // The folios are sent as a JSON array string of {almacen_id, folio}
                            // objects, not as the raw stored text.
                            data[EntregasEnum.folios.value] = jFoliosArray.toString()

                            // endregion SHIELD

                            data[EntregasEnum.ruta_id.value] = ruta_id
                            data[EntregasEnum.unixtime_firma.value] = unixtime_firma

                            data[EntregasEnum.lat.value] = lat
                            data[EntregasEnum.lng.value] = lng

                            // MARK: - Get Ruta ID

                            if (ruta_id != ""){
                                // With a ruta_id already present the entrega is ready: it is added
                                // and the loop stops, so only one entrega goes out per call.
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
                            // When no cliente is found the loop moves on to the next entrega,
                            // leaving this one unsent.
                            if(cliente_cursor.count <= 0){
                                LogUtility.logMessage("${partidaLocalSyncMsg}No encontré cliente para los documentos: $folios, me brincaré a la sig iteración.")

                                cliente_cursor.close()

                            } else{
                                if(!cliente_cursor.moveToFirst()) {
                                    LogUtility.logMessage("${partidaLocalSyncMsg}No se pudo mover al primer cursor de: cliente_cursor (set_ruta)")

                                    cliente_cursor.close()

                                } else {
                                    // Only the first matching row is used, even when the folios
                                    // belong to several clientes.
                                    val cliente = Cliente(cliente_cursor)

                                    val process = SyncManager.Process_To_Get_RutaID(
                                            cliente.camion_id,
                                            cliente.lugar_entrega_id,
                                            cliente.cliente_id,
                                            "",
                                            unixtime_firma,
                                            nombre_firma,
                                            cliente.lugar_entrega_id)

                                    // cursor_4 is closed before the callback because the return
                                    // below skips the close after the loop.
                                    cursor_4.close()

                                    // Notifica al delegado que necesita hacer una petición para obtener el ruta_id
                                    withRefToSynManager.rutaNeedsToGetRuta_ID(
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

            // This point is reached after a break, or when every row was skipped without asking
            // for a ruta_id.
            cursor_4.close()

        } catch (e: Exception) {
            LogUtility.logMessage("SyncManager: partidas_entregadas Exception: $e")
        }

        if(documentos_entregados != null && documentos_entregados.size > 0) {
            withRefToSynManager.dataNeedsToSync(documentos_entregados, DataToSync.Documentos_Entregados)
            return
        }

        // endregion GET DOCUMENTOS ENTREGADOS

        // region GET EVENTOS

        var eventos: ArrayList<HashMap<String, Any>>? = null

        // Eventos are not filtered by chofer, unlike the partidas and entregas queries.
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
                            eventos = arrayListOf<HashMap<String, Any>>()
                        }

                        val data: HashMap<String, Any> = HashMap()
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
            withRefToSynManager.dataNeedsToSync(eventos, DataToSync.Eventos)
            return
        }

        LogUtility.logMessage("${partidaLocalSyncMsg}No hay registros que sincronizar")

        // The helper's database is closed only when nothing is pending; every earlier return
        // leaves it open.
        this.writableDatabase.close()

        // The end of sync is signalled only when all five kinds came back empty.
        withRefToSynManager.syncDidEnd("$partidaLocalSyncMsg No hay registros que sincronizar")
    }
}
