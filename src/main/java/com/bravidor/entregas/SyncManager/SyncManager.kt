/*
 * Uploads locally stored delivery records to the server one request at a time, stepping through a
 * batch of database rows and marking each row synchronized once the server answers. A run starts
 * in syncPartidas, which passes this object to the database manager's check for unsynced rows. A
 * batch then enters through dataNeedsToSync, or through rutaNeedsToGetRuta_ID when a delivery
 * first needs a ruta_id. Each response arrives in one of the two networkManagerDidFinish
 * callbacks, which either send the next row on the same NetworkManager or restart the run from
 * syncPartidas. The fields forDataToSync, dataToSync and index carry the in-flight position
 * between these calls, counters in Constants bound the retries, and syncDidEnd clears everything
 * and broadcasts that the run is over.
 */
package com.bravidor.entregas.SyncManager

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.Database.ClientesEnum
import com.bravidor.entregas.Database.DocumentosEnum
import com.bravidor.entregas.Database.EntregasEnum
import com.bravidor.entregas.Database.EventosEnum
import com.bravidor.entregas.Database.PartidasEnum
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.DataToSync
import com.bravidor.entregas.Utility.LogUtility
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself as the listener of each NetworkManager it creates, so the response to the last
 * request sent is what drives the next step. There is no queue: the per-run fields describe
 * exactly one request in flight, and starting another run before this one ends would overwrite
 * them.
 */
class SyncManager : NetworkManagerListener{
    /**
     * Kind of batch currently being sent; the response callback switches on it to decide which
     * table row to mark and which request comes next.
     */
    private var forDataToSync: DataToSync? = null
    /**
     * Rows of the current batch as key/value maps read by the get* helpers; replaced on each
     * dataNeedsToSync call and cleared at the end of a run.
     */
    private var dataToSync: ArrayList<HashMap<String, Any?>>? = null
    /**
     * Set by syncPartidas and cleared last in syncDidEnd; every entry point ends the run when it
     * finds this null, and reportLogToAWS silently does nothing without it.
     */
    var context: Context? = null
    /**
     * Delivery row held back while its ruta_id is fetched; on success it receives the ruta_id and
     * is sent as a one-row Documentos_Entregados batch.
     */
    private var entregaPendiente: HashMap<String,Any?>? = null
    /**
     * Position in dataToSync of the row whose request is in flight; it only advances after the
     * server has answered for the current row, and it is reset to 0 before each restart and at the
     * end of a run.
     */
    private var index: Int = 0
    private val kSyncLog: String = "Sync SyncManager: "
    /**
     * Parameters of the pending set_ruta call, kept so that a 2005 answer can repeat the same
     * request and a success can copy the signature fields into the database.
     */
    var getting_rutaID : Process_To_Get_RutaID? = null
    /**
     * Replaced by each dataNeedsToSync and rutaNeedsToGetRuta_ID call; follow-up requests within a
     * batch are sent on the fromSession instance that answered instead.
     */
    var networkManager: NetworkManager? = null

    /**
     * Starts, or restarts, a run; the response handlers call it again after a batch is finished so
     * the database is checked for further unsynced rows.
     */
    fun syncPartidas (withContext: Context){
        // Must be stored before the broadcast below, which force-unwraps it.
        this.context = withContext
        // Shared flag that other code can read to tell whether a run is active; only syncDidEnd
        // sets it back to false.
        Constants.isSynchronizing = true
        val intent = Intent(Constants.kBroadcastStartSyncNotification)
        LocalBroadcastManager.getInstance(this.context!!).sendBroadcast(intent)
        LogUtility.logMessage("START SYNC PARTIDAS")
        // Hands this object to the database manager, so whatever it finds comes back to this
        // instance's public methods.
        Constants.dbManager?.checkUnsyncPartidas(this)
        // Runs after the check; if the check ends the run synchronously, the context is already
        // null and this report is skipped.
        reportLogToAWS("SYNC START")
    }

    /**
     * Sends a progress line through a separate NetworkManager built with only the context, not
     * with this listener. Any exception is logged to Crashlytics and swallowed, so a reporting
     * failure never interrupts the run.
     */
    fun reportLogToAWS(log: String) {
        try {
            // Copied to a local value so the null check and its later use see the same reference.
            val context = this.context
            if (context != null) {
                NetworkManager(context).updateDeviceAWS(log)
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)
        }


    }

    /**
     * Single exit point of every run, whether it finished, failed or was aborted. It resets the
     * shared counters and all per-run fields, broadcasts the end with the given text under the
     * extra "message", and reports it.
     */
    fun syncDidEnd(message: String) {
        LogUtility.logMessage(this.kSyncLog + "Sync reaches the end")
        Constants.isSynchronizing = false
        // Both retry counters are reset here, so each new run gets a fresh allowance of retries
        // after a 2005 answer.
        Constants.kCounterForSetRuta = 0
        Constants.kCounterForEntrega = 0
        this.entregaPendiente = null
        this.index = 0
        this.getting_rutaID = null
        this.dataToSync = null
        this.forDataToSync = null
        // Skipped when the context is already gone, so no end broadcast is sent in that case.
        this.context?.let {
            val intent = Intent(Constants.kBroadcastEndSyncNotification)
            intent.putExtra("message", message)
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            Crashlytics.log(message)
        }

        reportLogToAWS("SYNC END - " + message)
        // Cleared only after reportLogToAWS, which needs the context to send the final line.
        this.context = null
    }

    /**
     * Accepts a batch of rows of one kind and sends the row at the current index. The list must
     * hold an element at index, because the get* helpers read it with ArrayList.get. Later rows
     * are sent from the response callback, not from here.
     */
    fun dataNeedsToSync (data : ArrayList<HashMap<String, Any?>>, forDataToSync: DataToSync) {
        // Stored before the context and network checks, so the rows are kept even when the run
        // ends right away.
        this.dataToSync = data
        reportLogToAWS("SYNC DATA NEEDS - " + forDataToSync.toString() + " - " + data.toString())
        this.forDataToSync = forDataToSync
        val context = this.context
        if (context == null) {
            syncDidEnd(this.kSyncLog + "\n message: Context null")
            return
        }
        // A fresh manager with this object as its listener, so the answer reaches
        // networkManagerDidFinish.
        this.networkManager = NetworkManager(context, this)
        // Without a connection the run ends without sending anything and the rows stay unsynced in
        // the database.
        val isInternetAvailable = NetworkManager.isInternetAvailable(context)
        if (!isInternetAvailable) {
            syncDidEnd(this.kSyncLog + "\n message: No internet available")
            return
        }

        // Kinds not listed here, Ruta_ID included, start no request from this method; Ruta_ID
        // requests go through rutaNeedsToGetRuta_ID.
        when(forDataToSync) {
            DataToSync.Partidas_No_Aceptadas -> {
                LogUtility.logMessage(this.kSyncLog + "Sincronizando partida no aceptada")
                // Missing fields reach the server as empty strings because every value falls back
                // to "".
                val partidaNoAceptada = getPartidaNoAceptada(index)
                this.networkManager?.setPartidaNoAceptada(partidaNoAceptada?.referencia_id ?: "", partidaNoAceptada?.tipo_documento ?: "", partidaNoAceptada?.partida_id ?: "", partidaNoAceptada?.fecha_no_aceptada ?: "")
                reportLogToAWS("SET_PARTIDA_NO_ACEPTADA: " + (partidaNoAceptada?.referencia_id ?: "") + " - " + (partidaNoAceptada?.tipo_documento ?: "") + " - " + (partidaNoAceptada?.partida_id ?: "") + " - " + (partidaNoAceptada?.fecha_no_aceptada ?: ""))
            }
            DataToSync.Partidas_Aceptadas -> {
                LogUtility.logMessage(this.kSyncLog + "Sincronizando folio de partida aceptada")
                val partidaAceptada = getPartidaAceptada(index)
                // The folio is not sent here; it is only used as the key when the row is marked
                // synchronized after the answer.
                this.networkManager?.setMarcadoCompleto(partidaAceptada?.cliente_id ?: "", partidaAceptada?.lugar_entrega_id ?: "", partidaAceptada?.unixtime_aceptado ?: "")
                reportLogToAWS("SET_MARCADO_COMPLETO - " + (partidaAceptada?.cliente_id ?: "") + " - " + (partidaAceptada?.lugar_entrega_id ?: "") + " - " + (partidaAceptada?.unixtime_aceptado ?: ""))
            }
            DataToSync.Partidas_No_Entregadas -> {
                LogUtility.logMessage(this.kSyncLog + "Sincronizando partida no entregada")
                val partidaNoEntregada = getPartidaNoEntregada(index)
                this.networkManager?.setPartidaNoEntregada(partidaNoEntregada?.referencia_id ?: "", partidaNoEntregada?.causa_noentrega_id ?: "", partidaNoEntregada?.partida_id ?: "", partidaNoEntregada?.foto ?: "", partidaNoEntregada?.unixtime_no_entrega ?: "")
                reportLogToAWS("SET_PARTIDA_NO_ENTREGADA - " + (partidaNoEntregada?.referencia_id ?: "") + " - " + (partidaNoEntregada?.causa_noentrega_id ?: "") + " - " + (partidaNoEntregada?.partida_id ?: "") + " - " + (partidaNoEntregada?.foto ?: "") + " - " + (partidaNoEntregada?.unixtime_no_entrega ?: ""))
            }
            DataToSync.Documentos_Entregados -> {
                LogUtility.logMessage(this.kSyncLog + "Sincronizando documentos entregados")
                val documentoEntregado = getDocumentoEntregado(index)
                // The json argument holds the row's folios value and fecha_firma its
                // unixtime_firma, as read by getDocumentoEntregado.
                this.networkManager?.setEntrega(documentoEntregado?.json ?: "", documentoEntregado?.firma ?: "", documentoEntregado?.nombre_firma ?: "", documentoEntregado?.ruta_id ?: "",  documentoEntregado?.lat ?: "",  documentoEntregado?.lng ?: "",  documentoEntregado?.fecha_firma ?: "")
                reportLogToAWS("SET_ENTREGA - " + documentoEntregado?.json + " - " + documentoEntregado?.firma + " - " + documentoEntregado?.ruta_id + " - " + documentoEntregado?.lat + " - " + documentoEntregado?.lng + " - " + documentoEntregado?.fecha_firma )
            }
            DataToSync.Eventos -> {
                LogUtility.logMessage(this.kSyncLog + "Sincronizando eventos reportados")
                val evento = getEvento(index)
                // dataToSync was assigned just above, so getEvento returns null here only if that
                // assignment is undone.
                if (evento != null) {
                    // The event time is stored as Int and converted to text for the request.
                    this.networkManager?.set_evento(evento.s_usuario,evento.tipo_evento_id,evento.almacen_id , evento.id_chofer, evento.unix_time.toString(), evento.lat,  evento.lng,  evento.lat_pin,  evento.lng_pin,  evento.observa )
                    reportLogToAWS("SET_ENTREGA - " + evento.s_usuario + " - " + evento.tipo_evento_id +" - " + evento.almacen_id +" - "+ evento.almacen_id+" - " + evento.id_chofer+" - "   + evento.unix_time+" - "  + evento.lat+" - "  + evento.lng+" - "  + evento.lat_pin+" - "+ evento.lng_pin+" - "+evento.observa)
                } else {
                    syncDidEnd(this.kSyncLog + "No evento to sync")
                }
            }
            else -> {}

        }

    }

    /**
     * Sends set_ruta for a delivery that has no ruta_id yet, remembering the delivery and the
     * parameters for the answer handler. It is also called again from that handler to repeat the
     * request after a 2005 answer.
     */
    fun rutaNeedsToGetRuta_ID(getting_rutaID: Process_To_Get_RutaID, forDataToSync: DataToSync, forEntrega: HashMap<String, Any?> ) {
        if (this.context == null) {
            syncDidEnd(this.kSyncLog + "\n message: Context null")
            return
        }

        // The same context and connection checks as dataNeedsToSync, done before any field is
        // changed so an aborted call leaves the pending state untouched.
        val isInternetAvailable = NetworkManager.isInternetAvailable(this.context!!)
        if (!isInternetAvailable) {
            syncDidEnd(this.kSyncLog + "\n message: No internet available")
            return
        }

        // Stored before the request so the response is routed to the Ruta_ID branch.
        this.forDataToSync = forDataToSync
        this.entregaPendiente = forEntrega
        this.getting_rutaID = getting_rutaID
            this.networkManager = NetworkManager(this.context!!, this)
            // Sends lugar_entregaID, not lugar_entrega_id, as the delivery place.
            this.networkManager?.set_ruta(getting_rutaID.camion_id,getting_rutaID.lugar_entregaID, getting_rutaID.cliente_id, getting_rutaID.fecha)
            reportLogToAWS("SET_RUTA - " + getting_rutaID.camion_id + " - " + getting_rutaID.lugar_entregaID + " - " + getting_rutaID.cliente_id + " - " + getting_rutaID.fecha )

    }

    /**
     * Handles a successful HTTP exchange. The body's code decides the path: 2004 logs the user
     * out, 2005 is handled inside the Ruta_ID and Documentos_Entregados branches, and any other
     * code lets the current row count as synced and moves on to the next row or restarts the run.
     */
    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
        LogUtility.logMessage("Sync Network Finish: $withResult")


        reportLogToAWS("SYNC NETWORK RESPONSE - " + this.forDataToSync + " - " + withResult.toString())

        // Checked first because almost every branch below force-unwraps the context.
        if (this.context == null) {
            syncDidEnd(this.kSyncLog + "\n message: Context null")
            return
        }

        if (!withResult.has("code")) {
            syncDidEnd(this.kSyncLog + "\n message: Response has no code key")
            return
        }

        // A code stored as a JSON number fails the String cast and becomes empty, so it matches
        // neither 2004 nor 2005.
        val code = withResult.get("code") as? String ?: "" //verify if works with Int
        val message = withResult.opt("message") as? String ?: ""


        // Broadcasts a logout before ending the run, so the app can drop the session while the
        // rows stay pending.
        if (code == "2004") {
            val intent = Intent(Constants.kLogOutForInvalidSession)
            LocalBroadcastManager.getInstance(this.context!!).sendBroadcast(intent)

            syncDidEnd("Se cerró sesión")
            return
        }


        when(this.forDataToSync) {
            // Pattern shared by the list branches: mark row index as synced, check the connection
            // again, then send row index + 1 or restart. Example with 3 rows: answers at index 0
            // and 1 send rows 1 and 2, and at index 2 the size check 3 > 3 fails, so index goes
            // back to 0 and syncPartidas runs again.
            DataToSync.Partidas_No_Aceptadas -> {
                if (this.dataToSync != null) {
                    val dictPartida = HashMap<String, Any?>()

                    // The rows of this kind are marked synced by partida_id.
                    val id = this.dataToSync!![this.index]["partida_id"] as? String ?: ""

                    dictPartida["partida_id"] = id
                    // Marked before the connection check, so a row the server accepted stays
                    // synced even if the run stops right after.
                    Constants.dbManager?.updateDataSynchronizated(dictPartida, DataToSync.Partidas_No_Aceptadas, null)
                    LogUtility.logMessage(this.kSyncLog + "Partida no aceptada #" + this.index.toString() + " sincronizada con exito.")

                    // Validación de que sigue conectado a internet
                    val isInternetAvailable = NetworkManager.isInternetAvailable(this.context!!)
                    if (!isInternetAvailable) {
                        syncDidEnd(this.kSyncLog + "\n message: No internet available")
                        return
                    }

                    // Validando que el indice actual siga estando dentro del arreglo
                    if ((this.dataToSync!!.size) > (this.index + 1)) {
                        // The next row is read before index advances; the request goes out on the
                        // same session that just answered.
                        val partidaNoAceptada = getPartidaNoAceptada(this.index + 1)
                        this.index++
                        fromSession.setPartidaNoAceptada(partidaNoAceptada?.referencia_id ?: "", partidaNoAceptada?.tipo_documento ?: "", partidaNoAceptada?.partida_id ?: "", partidaNoAceptada?.fecha_no_aceptada ?: "")
                    } else {
                        LogUtility.logMessage(this.kSyncLog + "Sincronizando partida no aceptada con arreglo al limite ")
                        // Reset before the restart so the next batch starts from its first row.
                        this.index = 0
                        syncPartidas(this.context!!)
                    }

                } else {
                    LogUtility.logMessage(this.kSyncLog + "Sincronizando partida no aceptada con arreglo nulo")
                    syncDidEnd(this.kSyncLog + "Sincronizando partida no aceptada con arreglo nulo")
                }
            }

            // Unlike the other partida kinds, these rows are marked synced by folio instead of
            // partida_id.
            DataToSync.Partidas_Aceptadas -> {
                if (this.dataToSync != null) {
                    val dictPartida = HashMap<String,Any?>()
                    // Re-reads the row at index rather than the map directly, because the folio is
                    // not part of the request sent for it.
                    val partidaAceptada = getPartidaAceptada(index)
                    dictPartida[DocumentosEnum.folio.value] = partidaAceptada?.folio ?: ""
                    Constants.dbManager?.updateDataSynchronizated(dictPartida, DataToSync.Partidas_Aceptadas, null)
                    LogUtility.logMessage(this.kSyncLog + "Partida aceptada #" + this.index.toString() + " sincronizada con exito.")


                    // Validación de que sigue conectado a internet
                    val isInternetAvailable = NetworkManager.isInternetAvailable(this.context!!)
                    if (!isInternetAvailable) {
                        syncDidEnd(this.kSyncLog + "\n message: No internet available")
                        return
                    }

                    // Validando que el indice actual siga estando dentro del arreglo
                    if ((this.dataToSync!!.size) > (this.index + 1)) {
                        // Shadows the row read above; this is the next row, sent as the next
                        // request.
                        val partidaAceptada = getPartidaAceptada(this.index + 1)
                        this.index++
                        fromSession.setMarcadoCompleto(partidaAceptada?.cliente_id ?: "", partidaAceptada?.lugar_entrega_id ?: "", partidaAceptada?.unixtime_aceptado ?: "")
                    } else {
                        LogUtility.logMessage(this.kSyncLog + "Sincronizando partida aceptada con arreglo al limite ")
                        this.index = 0
                        syncPartidas(this.context!!)
                    }

                } else {
                    LogUtility.logMessage(this.kSyncLog + "Sincronizando partida aceptada con arreglo nulo")
                    syncDidEnd(this.kSyncLog + "\n Se intento sincronizar con resultado nulo")

                }
            }

            DataToSync.Partidas_No_Entregadas -> {
                if (this.dataToSync != null) {
                    val dictPartida = HashMap<String, Any?>()

                    // Marked synced by partida_id, like the no-aceptadas rows.
                    val id = this.dataToSync!![this.index]["partida_id"] as? String ?: ""

                    dictPartida["partida_id"] = id
                    Constants.dbManager?.updateDataSynchronizated(dictPartida, DataToSync.Partidas_No_Entregadas, null)
                    LogUtility.logMessage(this.kSyncLog + "Partida no Entregada #" + this.index.toString() + " sincronizada con exito.")

                    // Validación de que sigue conectado a internet
                    val isInternetAvailable = NetworkManager.isInternetAvailable(this.context!!)
                    if (!isInternetAvailable) {
                        syncDidEnd(this.kSyncLog + "\n message: No internet available")
                        return
                    }
                    // Validando que el indice actual siga estando dentro del arreglo
                    if ((this.dataToSync!!.size) > (this.index + 1)) {
                        // The photo text is sent as part of the request together with the other
                        // fields.
                        val partidaNoEntregada = getPartidaNoEntregada(this.index + 1)
                        this.index++
                        fromSession.setPartidaNoEntregada(partidaNoEntregada?.referencia_id ?: "", partidaNoEntregada?.causa_noentrega_id  ?: "", partidaNoEntregada?.partida_id ?: "", partidaNoEntregada?.foto ?: "", partidaNoEntregada?.unixtime_no_entrega ?: "" )

                    } else {
                        LogUtility.logMessage(this.kSyncLog + "Sincronizando partida no Entregada con arreglo al limite ")
                        this.index = 0
                        syncPartidas(this.context!!)
                    }

                } else {
                    LogUtility.logMessage(this.kSyncLog + "Sincronizando partida no Entregada con arreglo nulo")
                    syncDidEnd(this.kSyncLog + "\n Se intento sincronizar con resultado nulo")
                }
            }

            DataToSync.Ruta_ID -> {
                // A 2005 answer clears the stored ruta_ids and repeats set_ruta. With the counter
                // reset to 0 at the start of the run, the first two 2005 answers raise it to 1 and
                // 2 and repeat the request, and the third ends the run, so set_ruta is sent at
                // most three times.
                if (code == "2005") {
                    LogUtility.logMessage(this.kSyncLog + "set_ruta code: " + code + " - message: " + message)
                    Constants.dbManager?.limpiar_rutaids()
                    if (Constants.kCounterForSetRuta >= 2) {
                        syncDidEnd(this.kSyncLog + "\n set_ruta code: 2005, alcanzó los dos intentos de sincronización.")
                    } else {
                        //Backup para obtener ruta_id
                        if (this.getting_rutaID != null && this.entregaPendiente != null) {
                            // Counted before the repeat, which re-enters rutaNeedsToGetRuta_ID
                            // with the same parameters and delivery row.
                            Constants.kCounterForSetRuta++
                            this.rutaNeedsToGetRuta_ID(this.getting_rutaID!!, DataToSync.Ruta_ID, this.entregaPendiente!!)
                        } else {
                            LogUtility.logMessage(this.kSyncLog + " set_ruta code: 2005, se reintento obtener ruta_id, pero valores necesarios eran nulos.")
                            syncDidEnd(this.kSyncLog + " set_ruta code: 2005, se reintento obtener ruta_id, pero valores necesarios eran nulos.")
                        }
                    }
                } else {
                    if (this.getting_rutaID != null) {
                        // Any answer other than 2005 resets the retry allowance, even when the
                        // body turns out to be unusable.
                        Constants.kCounterForSetRuta = 0

                        val data = withResult.opt("data") as? JSONArray

                        // Only the first element of the data array is used, and it must be a JSON
                        // object.
                        if (data != null && data.length() > 0 && data.get(0) is JSONObject) {
                            // These three values identify the delivery row that should receive the
                            // new ruta_id.
                            val dictEntrega = HashMap<String, Any?>()
                            dictEntrega[EntregasEnum.nombre_firma.value] = this.getting_rutaID!!.nombre_firma
                            dictEntrega[EntregasEnum.unixtime_firma.value] = this.getting_rutaID!!.unixtime_firma
                            dictEntrega[ClientesEnum.lugar_entrega_id.value] = this.getting_rutaID!!.lugar_entregaID

                            val dictionary = data.get(0) as JSONObject
                            // JSONObject.get throws when the key is absent; a present but
                            // non-String value becomes empty and ends the run below.
                            val ruta_ID: String = dictionary.get("ruta_id") as? String ?: ""

                            if (ruta_ID != "") {
                                dictEntrega[EntregasEnum.ruta_id.value] = ruta_ID
                                // The only database update that passes this object instead of
                                // null.
                                Constants.dbManager?.updateDataSynchronizated(dictEntrega, DataToSync.Ruta_ID, this)

                                if (this.entregaPendiente != null) {
                                    this.entregaPendiente!![EntregasEnum.ruta_id.value] = ruta_ID
                                    // Starts the actual delivery upload as a one-row batch; its
                                    // answer then arrives in the Documentos_Entregados branch.
                                    this.dataNeedsToSync(arrayListOf(this.entregaPendiente!!), DataToSync.Documentos_Entregados)
                                } else {
                                    LogUtility.logMessage(this.kSyncLog + " entrega pendiente nula, no se pudo sincronizar.")
                                    syncDidEnd(this.kSyncLog + " entrega pendiente nula, no se pudo sincronizar.")
                                }
                            } else {
                                LogUtility.logMessage(this.kSyncLog + " ruta_ID fue vacio")
                                syncDidEnd(this.kSyncLog + " ruta_ID fue vacio")
                            }

                            // Cleared on both outcomes, after the delivery request has already
                            // been sent or the run has ended.
                            this.getting_rutaID = null
                        } else {
                            LogUtility.logMessage(this.kSyncLog + " Se intento guardar en la BD ruta_ID, pero hubo un problema en la respuesta del server.")
                            syncDidEnd(this.kSyncLog + " Se intento guardar en la BD ruta_ID, pero hubo un problema en la respuesta del server.")
                        }

                    } else {
                        LogUtility.logMessage(this.kSyncLog + "Sincronizando ruta_ID con arreglo nulo")
                        syncDidEnd(this.kSyncLog + "\n Se intento guardar el set_ruta en la BD, con resultado nulo")

                    }
                }
            }

            DataToSync.Documentos_Entregados -> {
                // A 2005 on a delivery clears the stored ruta_ids and restarts the whole run
                // rather than resending the row. The counter allows two restarts, at values 0 and
                // 1, and the third 2005 ends the run.
                if (code == "2005") {
                    LogUtility.logMessage(this.kSyncLog + " Documentos_Entregados code: " + code + " - message: " + message)
                    Constants.dbManager?.limpiar_rutaids()
                    if (Constants.kCounterForEntrega >= 2) {
                        syncDidEnd(this.kSyncLog + "\n Documentos_Entregados code: 2005, alcanzó los dos intentos de sincronización.")
                    } else {
                        Constants.kCounterForEntrega++
                        this.index = 0
                        this.syncPartidas(this.context!!)
                    }
                } else {
                    if (this.dataToSync != null) {
                        // A successful delivery resets the retry allowance for later deliveries in
                        // the same run.
                        Constants.kCounterForEntrega = 0

                        val dictDocEntregado = HashMap<String,Any?>()

                        // Delivered documents are marked synced by their unixtime_firma value.
                        val unixTimeFirma = this.dataToSync!![this.index][EntregasEnum.unixtime_firma.value] as? String ?: ""

                        dictDocEntregado[EntregasEnum.unixtime_firma.value] = unixTimeFirma
                        Constants.dbManager?.updateDataSynchronizated(dictDocEntregado, DataToSync.Documentos_Entregados, null)
                        LogUtility.logMessage(this.kSyncLog + "Documento entregado #" + this.index.toString() + " sincronizado con exito.")

                        // Validación de que sigue conectado a internet
                        val isInternetAvailable = NetworkManager.isInternetAvailable(this.context!!)
                        if (!isInternetAvailable) {
                            syncDidEnd(this.kSyncLog + "\n Internet no disponible")
                            return
                        }

                        // Validando que el indice actual siga estando dentro del arreglo
                        if ((this.dataToSync!!.size) > (this.index + 1)) {
                            // Each further delivery is reported again here, since the send in
                            // dataNeedsToSync only covered the first row.
                            val documentoEntregado = getDocumentoEntregado(this.index + 1)
                            this.index++
                            fromSession.setEntrega(documentoEntregado?.json ?: "", documentoEntregado?.firma ?: "", documentoEntregado?.nombre_firma ?: "", documentoEntregado?.ruta_id ?: "",  documentoEntregado?.lat ?: "",  documentoEntregado?.lng ?: "",  documentoEntregado?.fecha_firma ?: "")
                            reportLogToAWS("SET_ENTREGA - " + documentoEntregado?.json + " - " + documentoEntregado?.firma+ " - " + documentoEntregado?.ruta_id + " - " + documentoEntregado?.lat + " - " + documentoEntregado?.lng + " - " + documentoEntregado?.fecha_firma )

                        } else {
                            // The only branch where a finished batch can end the run directly; the
                            // others always restart through syncPartidas and leave the stopping
                            // decision to the database check.
                            if (Constants.dbManager?.hasPendingData() == true) {
                                this.index = 0
                                this.syncPartidas(this.context!!)

                            } else {
                                LogUtility.logMessage(this.kSyncLog + "Sincronizando documento entregado con arreglo al limite ")
                                syncDidEnd(this.kSyncLog + " La sync del earreglo de docs entregados, llego a su limite, parare el syncManager")

                            }
                        }

                    } else {
                        LogUtility.logMessage(this.kSyncLog + "Sincronizando documento entregado con arreglo nulo")
                        syncDidEnd(this.kSyncLog + "\n Sincronizando documento entregado con arreglo nulo")

                    }
                }
            }

            DataToSync.Eventos -> {
                if (this.dataToSync != null) {
                    val dictEvento = HashMap<String,Any?>()
                    // Events are marked synced by their _id value.
                    val eventoId = this.dataToSync!![this.index][EventosEnum._id.value] as? String ?: ""
                    dictEvento[EventosEnum._id.value] = eventoId
                    Constants.dbManager?.updateDataSynchronizated(dictEvento, DataToSync.Eventos, null)
                    LogUtility.logMessage(this.kSyncLog + "Evento " + eventoId + ", #" + this.index.toString() + " sincronizada con exito.")


                    // Validación de que sigue conectado a internet
                    val isInternetAvailable = NetworkManager.isInternetAvailable(this.context!!)
                    if (!isInternetAvailable) {
                        syncDidEnd(this.kSyncLog + "\n message: No internet available")
                        return
                    }

                    // Validando que el indice actual siga estando dentro del arreglo
                    if ((this.dataToSync!!.size) > (this.index + 1)) {
                        // getEvento returns null only when dataToSync is null, which is checked
                        // above.
                        val evento = getEvento(this.index + 1)
                        if (evento != null) {
                            this.index++
                            fromSession.set_evento(evento.s_usuario,evento.tipo_evento_id,evento.almacen_id , evento.id_chofer, evento.unix_time.toString(), evento.lat,  evento.lng,  evento.lat_pin,  evento.lng_pin,  evento.observa)
                        } else {
                            syncDidEnd(this.kSyncLog + "Event to sync is null")
                        }
                    } else {
                        LogUtility.logMessage(this.kSyncLog + "Sincronizando evento con arreglo al limite ")
                        this.index = 0
                        syncPartidas(this.context!!)
                    }

                } else {
                    LogUtility.logMessage(this.kSyncLog + "Sincronizando evento con arreglo nulo")
                    syncDidEnd(this.kSyncLog + "\n Se intento sincronizar evento con resultado nulo")

                }
            }

            else -> {
                // Reached when forDataToSync is null or a kind not handled above; the run is ended
                // rather than left waiting.
                LogUtility.logMessage(this.kSyncLog + " Caímos en el default sentence del switch evento")
                syncDidEnd(this.kSyncLog + "\n Caímos en el default sentence del switch evento")
            }

        }

    }

    /**
     * Handles a failed request. No kind is retried: the failure is reported and logged with a
     * readable label for the kind, and the run ends with the error text.
     */
    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
        LogUtility.logMessage("SyncManager Finish Error: ${withError.errorMessage}")

        reportLogToAWS("SYNC NETWORK ERROR - " + this.forDataToSync + " - " + withError.errorMessage)


        val opcion = when(this.forDataToSync) {
            DataToSync.Partidas_No_Aceptadas -> "Partidas_No_Aceptadas"
            DataToSync.Partidas_No_Entregadas -> "Partidas_No_Entregadas"
            DataToSync.Documentos_Entregados -> "Documentos_Entregados"
            // Clearing the parameters here keeps a later run from reusing the set_ruta request
            // that failed.
            DataToSync.Ruta_ID -> {
                //En caso de error sincronizando ruta_ID se limpia la variable.
                this.getting_rutaID = null
                "RutaID"
            }
            DataToSync.Eventos -> "Eventos"
            else -> "ninguna opción para sincronizar detectada"
        }


        LogUtility.logMessage(this.kSyncLog + "Error al sincronizar: " + opcion + " (" + withError.errorMessage + ")")
        syncDidEnd(this.kSyncLog + "\n fun didFinisWithErrorMessage: ${withError.errorMessage}")

    }


    /**
     * Current time in whole seconds since the epoch, truncated to Int; for example
     * 1,700,000,000,123 ms gives 1,700,000,000.
     */
    fun getUnixTime():Int {
        val cal: Calendar = Calendar.getInstance()
        return (cal.timeInMillis / 1000).toInt()
    }

    /**
     * Parameters for set_ruta plus the signature values that are written into the delivery row
     * when the ruta_id arrives. Only lugar_entregaID is sent in the set_ruta request.
     */
    data class Process_To_Get_RutaID(
            val camion_id: String,
            var lugar_entrega_id: String,
            val cliente_id: String,
            val fecha: String,
            val unixtime_firma: String,
            val nombre_firma : String,
            val lugar_entregaID : String
    )


    /**
     * One event row converted to typed values; unix_time is the only Int field and is turned into
     * text when it is sent.
     */
    data class EventoClass(
             val s_usuario :String,
            val tipo_evento_id: String,
             val almacen_id: String,
            val id_chofer: String,
             val unix_time : Int,
             val lat: String,
            val lng : String,
             val lat_pin: String,
            val lng_pin: String,
            val observa: String
    )

    /**
     * One row for setPartidaNoAceptada; fecha_no_aceptada is filled from the row's
     * unixtime_aceptado column.
     */
    data class PartidaNoAceptada(
            val referencia_id: String,
            val tipo_documento: String,
            val partida_id: String,
            val fecha_no_aceptada: String
    )

    /**
     * Request fields for setMarcadoCompleto plus the folio used afterwards as the key to mark the
     * row synced.
     */
    data class PartidaAceptada(
            val cliente_id: String,
            val lugar_entrega_id : String,
            val unixtime_aceptado: String,
            val folio: String
    )

    /**
     * One row for setPartidaNoEntregada; unixtime_no_entrega is filled from the row's
     * unixtime_cliente column.
     */
    data class PartidaNoEntregada(
            val referencia_id: String,
            val causa_noentrega_id: String,
            val partida_id: String,
            val foto: String,
            val unixtime_no_entrega:String
    )

    /**
     * One delivery row for setEntrega; almacen_id is read from the row but not passed to that
     * call.
     */
    data class DocumentoEntregado(
            val json: String,
            val firma: String,
            val nombre_firma : String,
            val almacen_id: String,
            val ruta_id: String,
            val lat: String,
            val lng: String,
            val fecha_firma: String
    )





    /**
     * Like the other get* helpers, it returns null only when there is no batch, throws if
     * withIndex is outside the list, and turns missing or non-String fields into empty strings.
     */
    private fun getEvento(withIndex: Int): EventoClass? {
        if (this.dataToSync != null) {
            val evento = dataToSync?.get(withIndex)
            val s_usuario = evento?.get(EventosEnum.s_usuario.value) as? String ?: ""
            val tipo_evento_id = evento?.get(EventosEnum.tipo_evento_id.value) as? String ?: ""
            val almacen_id = evento?.get(EventosEnum.almacen_id.value) as? String ?: ""
            val id_chofer = evento?.get(EventosEnum.id_chofer.value) as? String ?: ""
            // When the time is missing or not stored as an Int, the current time is used instead.
            val unix_time = evento?.get(EventosEnum.unix_time.value) as? Int ?: getUnixTime()
            val lat= evento?.get(EventosEnum.lat.value) as? String ?: ""
            val lng = evento?.get(EventosEnum.lng.value) as? String ?: ""
            val lat_pin = evento?.get(EventosEnum.lat_pin.value) as? String ?: ""
            val lng_pin = evento?.get(EventosEnum.lng_pin.value) as? String ?: ""
            val observa = evento?.get(EventosEnum.observa.value) as? String ?: ""

            return EventoClass(s_usuario,tipo_evento_id,almacen_id,id_chofer,unix_time,lat,lng,lat_pin,lng_pin,observa)
        }
        return null
    }


    private fun getPartidaNoAceptada(withIndex: Int): PartidaNoAceptada? {
        if (this.dataToSync != null) {
            val partidaNoAceptada = dataToSync?.get(withIndex)
            val referencia_id = partidaNoAceptada?.get("referencia_id") as? String ?: ""
            val tipo_documento = partidaNoAceptada?.get("tipo_documento") as? String ?: ""
            val partida_id = partidaNoAceptada?.get("partida_id") as? String ?: ""
            // The date is taken from the unixtime_aceptado column.
            val fecha_no_aceptada = partidaNoAceptada?.get(PartidasEnum.unixtime_aceptado.value) as? String ?: ""
            return PartidaNoAceptada(referencia_id,tipo_documento,partida_id,fecha_no_aceptada)
        }
        return null
    }

    private fun getPartidaAceptada(withIndex: Int): PartidaAceptada? {
        if (this.dataToSync != null) {
            val partidaAceptada = dataToSync?.get(withIndex)
            val cliente_id = partidaAceptada?.get("cliente_id") as? String ?: ""
            val lugar_entrega_id = partidaAceptada?.get("lugar_entrega_id") as? String ?: ""
            val unixtime_aceptado = partidaAceptada?.get("unixtime_aceptado") as? String ?: ""
            // The folio is read but only used for the database key, not for the request.
            val folio = partidaAceptada?.get("folio") as? String ?: ""
            return PartidaAceptada(cliente_id,lugar_entrega_id,unixtime_aceptado,folio)
        }
        return null
    }

    private fun getPartidaNoEntregada(withIndex: Int): PartidaNoEntregada? {
        if (this.dataToSync != null) {
            val partidaNoEntregada = dataToSync?.get(withIndex)
            val referencia_id = partidaNoEntregada?.get("referencia_id") as? String ?: ""
            val causa_noentrega_id = partidaNoEntregada?.get("causa_noentrega_id") as? String ?: ""
            val partida_id = partidaNoEntregada?.get("partida_id") as? String ?: ""
            val foto = partidaNoEntregada?.get("foto") as? String ?: ""
            // The date is taken from the unixtime_cliente column.
            val unixtime_no_entrega = partidaNoEntregada?.get(PartidasEnum.unixtime_cliente.value) as? String ?: ""

            return PartidaNoEntregada(referencia_id,causa_noentrega_id,partida_id,foto,unixtime_no_entrega)
        }
        return null
    }

    private fun getDocumentoEntregado(withIndex: Int): DocumentoEntregado? {
        if (this.dataToSync != null) {
            val documentoEntregado = dataToSync?.get(withIndex)
            // The folios column is what setEntrega receives as its json argument.
            val json = documentoEntregado?.get(EntregasEnum.folios.value) as? String ?: ""
            val firma= documentoEntregado?.get(EntregasEnum.firma.value) as? String ?: ""
            val nombre_firma = documentoEntregado?.get(EntregasEnum.nombre_firma.value) as? String ?: ""
            val almacen_id = documentoEntregado?.get(DocumentosEnum.almacen_id.value) as? String ?: ""
            val ruta_id = documentoEntregado?.get(EntregasEnum.ruta_id.value) as? String ?: ""
            val lat= documentoEntregado?.get(EntregasEnum.lat.value) as? String ?: ""
            val lng = documentoEntregado?.get(EntregasEnum.lng.value) as? String ?: ""
            // The same unixtime_firma value later serves as the key that marks the delivery
            // synced.
            val fecha_firma = documentoEntregado?.get(EntregasEnum.unixtime_firma.value) as? String ?: ""

            return DocumentoEntregado(json,firma,nombre_firma,almacen_id,ruta_id,lat,lng,fecha_firma)
        }
        return null
    }


}
