package com.bravidor.entregas.Database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.SyncManager.SyncManager
import com.bravidor.entregas.Utility.DataToSync
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum

import java.text.SimpleDateFormat
import java.util.Calendar

@Suppress("LocalVariableName")
class DBManager(
    private var context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    /**
     * Applies the local bookkeeping that follows a successful sync of one kind of record, picked
     * by forDataSync. Every branch catches its own exception and only logs it, so a failed update
     * never reaches the caller.
     */
    fun updateDataSynchronizated(withData: HashMap<String, Any>, forDataSync: DataToSync, withRefToSynManager: SyncManager?) {
        val true_boolean = true
        when (forDataSync) {
            DataToSync.Partidas_No_Aceptadas -> {
                try {
                    val values = ContentValues()
                    values.put(PartidasEnum.syncronized_aceptado.value, true_boolean)
                    values.put(PartidasEnum.aceptado.value, false)
                    val whereClause = "${PartidasEnum.partida_id.value} = ?"
                    // A missing or non-String partida_id becomes an empty string, which normally
                    // matches no row, so rowsAffected is 0 instead of an exception.
                    val rowsAffected = this.writableDatabase.update(PartidasEnum.table.value, values, whereClause, arrayOf(withData["partida_id"] as? String ?: ""))
                    LogUtility.logMessage("Sync DBManager:  Partida NO ACEPTADA actualizada: $rowsAffected para la partida id: ${withData.get("partida_id") as? String ?: ""}")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Partidas_No_Aceptadas Exception: $e")
                }
            }
            DataToSync.Partidas_Aceptadas -> {
                try {
                    val values = ContentValues()
                    values.put(PartidasEnum.syncronized_aceptado.value, true_boolean)
                    // Accepted partidas are matched by the documento folio column, not by
                    // partida_id, so every partida row sharing that folio is flagged at once.
                    val whereClause = "${DocumentosEnum.folio.value} = ?"
                    val rowsAffected = this.writableDatabase.update(PartidasEnum.table.value, values, whereClause, arrayOf(withData[DocumentosEnum.folio.value] as? String ?: ""))
                    LogUtility.logMessage("Sync DBManager:  Partida ACEPTADA actualizada: $rowsAffected para la partida con folio: ${withData.get(DocumentosEnum.folio.value) as? String ?: ""}")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Partidas_Aceptadas Exception: $e")
                }
            }
            DataToSync.Partidas_No_Entregadas -> {
                try {
                    val values = ContentValues()
                    values.put(PartidasEnum.syncronized_entregado.value, true_boolean)
                    // The photo path is blanked once the non-delivery has been synced.
                    values.put(PartidasEnum.foto.value, "")
                    val partidaID = withData["partida_id"] as? String ?: ""
                    val whereClause = "${PartidasEnum.partida_id.value} = ?"
                    val rowsAffected = this.writableDatabase.update(PartidasEnum.table.value, values, whereClause, arrayOf(partidaID))
                    LogUtility.logMessage("Sync DBManager:  Partida NO ENTREGADA actualizada: $rowsAffected para la partida id: $partidaID")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Partidas_No_Entregadas Exception: $e")
                }
            }
            DataToSync.Documentos_Entregados -> {
                try {
                    val unixtime = withData[EntregasEnum.unixtime_firma.value] as? String ?: ""
                    // delete works through the database handle this helper returns, whichever
                    // accessor produced it.
                    val db: SQLiteDatabase = this.readableDatabase
                    LogUtility.logMessage("Sync DBManager:  Eliminando el Documento ENTREGADO para unix_timeFirma: $unixtime")
                    val whereClause = EntregasEnum.unixtime_firma.value + " = ?"
                    // A result of 0 means no entrega matched the signature timestamp; it is
                    // logged, not thrown.
                    if (db.delete(EntregasEnum.table.value, whereClause, arrayOf(unixtime)) > 0) {
                        LogUtility.logMessage("Delete entrega ok unix_time $unixtime}")
                    } else {
                        LogUtility.logMessage("Sync DBManager:  Error delete tabla entregas unix_time: $unixtime")
                    }
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Documentos_Entregados Exception: $e")
                }
            }
            DataToSync.Ruta_ID -> {
                try {
                    val db = this.writableDatabase
                    val values = ContentValues()
                    // These casts are hard, unlike the other branches: a missing or non-String
                    // value throws and the branch ends in the catch block with nothing updated.
                    val rutaID = withData.get(EntregasEnum.ruta_id.value.toString()) as String
                    val lugarEntregaID = withData.get(ClientesEnum.lugar_entrega_id.value.toString()) as String
                    values.put(EntregasEnum.ruta_id.value, rutaID)
                    values.put(EntregasEnum.syncronized_ruta.value, true_boolean)
                    val nombreFirmaStr = withData.get(EntregasEnum.nombre_firma.value) as String
                    val unixtime_firma = withData.get(EntregasEnum.unixtime_firma.value) as String
                    // A row needs both the signature timestamp and the delivery place to match, so
                    // one signature across several places only updates the place that was synced.
                    val whereClause = EntregasEnum.unixtime_firma.value + " = ? AND " +
                            ClientesEnum.lugar_entrega_id + " = ?"
                    val rowsAffected = db.update(EntregasEnum.table.value, values, whereClause, arrayOf(unixtime_firma, lugarEntregaID))
                    LogUtility.logMessage("Sync DBManager:  RutaID actualizada: $rowsAffected para el nombre de firma y fecha: $nombreFirmaStr $unixtime_firma")
                } catch (e: Exception) {
                    LogUtility.logMessage("Sync DBManager:  updateDataSynchronizated Ruta_ID Exception: $e")
                }
            }
            DataToSync.Eventos -> {
                try {
                    val db = this.writableDatabase
                    val values = ContentValues()
                    val date = Calendar.getInstance()
                    // Seconds since the epoch, which fit in an Int until 2038, when this toInt()
                    // would overflow.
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

    fun deletePartidasViejas() {
        // Dates are compared as "dd/MM/yyyy" strings, so fecha_entrega must be stored in exactly
        // this form to be recognised as recent.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val calendar = Calendar.getInstance()
        val fechaHoy = sdf.format(calendar.time)
        // Steps back one day at a time to build yesterday and the two days before it; DAY_OF_YEAR
        // rolls correctly across month and year boundaries.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val ayer = sdf.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val anteAyer = sdf.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val anteAnteAyer = sdf.format(calendar.time)
        try {
            // SQL AND binds tighter than OR, so this reads "fecha_entrega != '' OR
            // (fecha_no_entrega != '' AND id_chofer = ?)". The two tables are joined with no join
            // condition, so one partida can come back once per matching cliente row.
            val query = "SELECT * FROM " + PartidasEnum.table.value + " t1, " + ClientesEnum.table.value + " t2 " +
                    "WHERE t1." + PartidasEnum.fecha_entrega.value +
                    " != '' OR t1." + PartidasEnum.fecha_no_entrega.value + " != '' AND t2." + ClientesEnum.id_chofer.value +
                    " = ?"
            val c = this.writableDatabase.rawQuery(query, arrayOf(Usuario.getValue(context, PrefsEnum.id_chofer).toString()))
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    // Iterates by index; any row the cursor cannot move to is skipped.
                    for (i in 0..(c.count - 1)) {
                        if (c.moveToPosition(i) == false)
                            continue

                        val p = Partida(c)
                        // Partidas delivered today or in the previous three days are kept
                        if (p.fecha_entrega == fechaHoy || p.fecha_entrega == ayer || p.fecha_entrega == anteAyer || p.fecha_entrega == anteAnteAyer) {
                            continue
                        }

                        // A null sync flag counts as synced, so such a partida is deletable.
                        val sync1 = p.syncronized_aceptado ?: true
                        val sync2 = p.syncronized_entregado ?: true

                        // Only syncronized_aceptado decides deletion; sync2 is computed but never
                        // checked.
                        if (sync1) {
                            LogUtility.logMessage("Deleting partida")
                            val sql = PartidasEnum.partida_id.value + " = ? AND " +
                                    PartidasEnum.asignacion_documentos_id.value + " = ?"
                            // Both partida_id and asignacion_documentos_id have to match, so the
                            // same partida under another assignment survives.
                            if (this.writableDatabase.delete(PartidasEnum.table.value.toString(), sql, arrayOf("${p.partida_id}", "${p.asignacion_documentos_id}")) > 0) {
                                LogUtility.logMessage("Delete partida OK")
                            } else {
                                Crashlytics.log("Error al borrar partida: $sql")
                            }
                        }
                    }
                }
            }
            // Reached only on the normal path; if anything above throws, the cursor stays open.
            c.close()
        } catch (ex: Exception) {
            // A failure is reported to Crashlytics and logged, then the method returns without
            // rethrowing.
            Crashlytics.logException(ex)
            LogUtility.logMessage("DeletePartidasEx: $ex")
        }
    }

    fun clearDB() {}
}
