package com.bravidor.entregas.Database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import java.util.Calendar

/**
 * SQLiteOpenHelper for the deliveries table; each save method upserts one row keyed by delivery
 * place, driver, client id and client key, stamping the time in seconds and clearing a sync flag
 * so the row is picked up again.
 */
class DBManager(context: Context?, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int): SQLiteOpenHelper(context, name, factory, version) {
    /**
     * Filled lazily by the first save method that receives a non-null context; guardar_ruta_id
     * takes no context, so it does nothing until another method has stored one.
     */
    private var context: Context?=null

    fun guardarCoordsCliente(
        context: Context?, lugar_entrega_id: String, id_chofer: String, cliente_id: String,
        cliente_clave: String, lat: String, lng: String): Boolean{

        // Stays false when no context is known, when a key field is empty, or when the insert or
        // update fails.
        var saved:Boolean=false

        if(this.context==null)
            this.context=context

        if(this.context!=null){

            if(lugar_entrega_id!="" && id_chofer!="" && cliente_id!="" && cliente_clave!=""){

                // Stored as whole seconds since the epoch, e.g. 1700000000123 ms becomes
                // 1700000000.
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
                // Zero marks the coordinates as pending so they are sent on the next sync.
                contentValues.put(EntregasEnum.syncronized.value, 0)

                // Readable form of the query, used only for logging
                val sql2 =
                    "SELECT * FROM " + EntregasEnum.table.value + " " +
                    "WHERE " + ClientesEnum.lugar_entrega_id.value + " = " + "'" + lugar_entrega_id + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + "'" + id_chofer + "' " +
                    "AND " + ClientesEnum.cliente_id.value + " = " + "'" + cliente_id + "' " +
                    "AND " + ClientesEnum.cliente_clave.value + " = " + "'" + cliente_clave + "' " +
                    "AND " + ClientesEnum.id_chofer.value + " = " + Usuario.getValue(this.context, PrefsEnum.id_chofer) + ";"

                // The driver column is matched twice: once against the argument and once against
                // the driver id stored in preferences, so a row written for a different logged-in
                // driver is never found or updated.
                val selection =
                    ClientesEnum.lugar_entrega_id.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ? " +
                    "AND " + ClientesEnum.cliente_id.value + " = ? " +
                    "AND " + ClientesEnum.cliente_clave.value + " = ? " +
                    "AND " + ClientesEnum.id_chofer.value + " = ?"
                // Bound arguments must stay in the same order as the placeholders in selection;
                // the fifth is the preferences driver id turned to text.
                val selectionArgs = arrayOf(lugar_entrega_id, id_chofer, cliente_id, cliente_clave,
                    Usuario.getValue(this.context, PrefsEnum.id_chofer).toString())

                LogUtility.logMessage("fetchCoords: " + sql2)

                // Existence check before writing: zero matching rows means insert, any other count
                // means update of every matching row.
                val db = this.readableDatabase
                val cs = db.rawQuery("SELECT * FROM " + EntregasEnum.table.value + " WHERE " + selection + ";", selectionArgs)
                // An insert here does not itself compare the argument driver with the preferences
                // driver, so a row can be inserted that a later lookup with the same arguments
                // will not match.
                if (cs.count == 0) {
                    val db = this.writableDatabase
                    // insert returns -1 on failure, so any id of zero or below is treated as not
                    // saved.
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
                    // update returns the number of rows changed; only the listed columns are
                    // overwritten, so values written by the other save methods on the same row are
                    // kept.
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
                // Closing the writable handle closes the shared connection, which the next
                // readableDatabase or writableDatabase call reopens.
                this.writableDatabase.close()
            }else{
                // Any empty key field skips the write entirely and the method returns false.
                reportToAWS("GUARDAR COORDS EMPTY: $lugar_entrega_id, $id_chofer, $cliente_id, $cliente_clave")
            }
        }

        return saved
    }
    /**
     * Sets the route id for the row and marks its route as pending; foliosString is not used here
     * and no result is returned.
     */
    fun guardar_ruta_id(
        lugar_entrega_id: String, id_chofer: String, cliente_id: String,
        cliente_clave: String, foliosString: String, ruta_id: String){

        // Relies on a context stored earlier by another save method; without one the call is
        // silently ignored.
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
                // Uses the route sync flag, not the general one, so route changes and coordinate
                // or folio changes are synced separately.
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
     * Records whether the delivery is on its way; returns true only when the insert or update
     * touched a row.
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
                // The Boolean is stored through ContentValues, which SQLite keeps as 1 or 0.
                contentValues.put(EntregasEnum.en_ruta.value, en_ruta)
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
                    // Reported after the local result is decided, so a failed insert is still sent
                    // with its -1 id.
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
     * Stores the folio string for the row and marks it pending for the general sync; returns true
     * only when a row was written.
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
                // Shares the general sync flag with the coordinates, so saving either one makes
                // the whole row pending again.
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
                    // Unlike the insert branch, the update is reported before its result is
                    // logged; the order has no effect on the returned value.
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
}
