/*
 * Holds process-wide state in a singleton: notification and broadcast key strings, service base
 * addresses, a shared DBManager, map references, sync flags and counters, and helpers that persist
 * the signed-in user to SharedPreferences. The sharedPreferences field is used by every save and
 * load helper, and the save helpers quietly do nothing while it is null. loadUsuario is the only
 * method here that fills it from a Context, so calling it first lets later saves take effect.
 * Stored user fields are copied back into Usuario on load, with text defaults and numeric
 * fallbacks.
 */
package com.bravidor.entregas.Utility

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.bravidor.entregas.Database.DBManager
import com.bravidor.entregas.Fragments.Mapa.CustomClusterItem
import com.bravidor.entregas.Fragments.Mapa.MapaFragment
import com.bravidor.entregas.ModelDB.Items.Usuario

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

/**
 * Constants class with all constants and some variables
 */
object Constants {
    /**
     * Null until loadUsuario(context) assigns it or other code sets it; while null, savePushToken,
     * saveToken and saveUsuario write nothing.
     */
    var sharedPreferences: SharedPreferences? = null

    val TAG = "DeliveryApp"
    val kFinishActivity = "kFinishActivity"
    val kCloseSession = "kCloseSession"


    /**
     * On API 26 and above the result is day.month.year followed by a dot and 24-hour time with
     * seconds. Older devices get an abbreviated month name, 24-hour HH plus an AM/PM marker and no
     * seconds, in the default locale. Any code that parses this string must accept both shapes.
     */
    fun getCurrentDate(): String {
        var date = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss")
            val formatted = current.format(formatter)
            date = formatted
        } else {
            val currentDate = Date()
            date = SimpleDateFormat("MMM dd yyyy HH:mma").format(currentDate)
        }

        return date
    }


    /**
     * Declared var, so any code may reassign these addresses at runtime, and readers see whatever
     * value was set last.
     */
    var kURLBase = "https://ws.delivery.example/maps_/web_service"
    var kURLReportEvent = "https://api.example/v1/report_event"
    var kURLTracking = "https://gps.fleet-tracking.example:5055/"


    /**
     * Shared database manager, null until assigned elsewhere, so callers must handle the null
     * case.
     */
    var dbManager: DBManager? = null

    //UpdateDocumentoPartidasRecyclerViewNotification
    val kUpdateDocumentosPartidasRecyclerView = "kUpdateDocumentosPartidasRecyclerView"
    /**
     * Each key's value equals its own name, so senders and receivers only need to agree on the
     * constant.
     */
    val kLoadPinsInMapView = "kLoadPinsInMapView"
    val kLoadEntregasFromServer = "kLoadEntregasFromServer"
    var kLoadEntregasLocal = "kLoadEntregasLocal"
    var kLoadRecyclerView = "kLoadRecyclerView"
    val kApplyFiltro = "kApplyFiltro"


    /**
     * Broadcasts
     */
    val kBroadcastShowAlertNotification = "kBroadcastShowAlertNotification"
    val kBroadcastUpdateEntregasNotification = "kBroadcastUpdateEntregasNotification"
    val kBroadcastKillActivityNotification = "kBroadcastKillActivityNotification"
    val kBroadcastKillApp = "kBroadcastKillApp"
    val kLogOutForInvalidSession = "kLogOutForInvalidSession"
    var kBroadcastUpdateTareasNotification = "kBroadcastUpdateTareasNotification"

    /**
     * Broadcast synchronization
     */
    val kBroadcastStartSyncNotification = "kBroadcastStartSyncNotification"
    val kBroadcastEndSyncNotification = "kBroadcastEndSyncNotification"

    /**
     * Single flag shared by every caller in the process; it is read and written without any
     * locking here.
     */
    var isSynchronizing = false

    /**
     * Both references stay null until assigned, and they hold the last map fragment and cluster
     * item that were set.
     */
    var globalMapView: MapaFragment? = null
    var clickedClusterItem: CustomClusterItem? = null

    /**
     * These counters live only in memory, so they start at zero again whenever the process
     * restarts.
     */
    var counterOfSyncError = 0

    var kCounterForEntrega = 0
    var kCounterForSetRuta = 0


    /**
     * Save push token
     */
    fun savePushToken(pushToken: String) {
        var myPrefs = sharedPreferences
        if (myPrefs != null) {
            var edit = myPrefs.edit()
            edit.putString(PrefsEnum.push_token.value, pushToken)
            // commit() writes to disk synchronously and blocks the calling thread, unlike apply();
            // its boolean result is ignored.
            edit.commit()
        }
    }


    /**
     * Save token
     */
    fun saveToken(token: String) {
        var myPrefs = sharedPreferences
        if (myPrefs != null) {
            var edit = myPrefs.edit()
            edit.putString(PrefsEnum.token.value, token)
            edit.commit()
        }
    }

    /**
     * Save data user to preferences
     */
    fun saveUsuario(
        usuario_id: String, usuario: String, nombre: String, almacen_id: String, almacen_nombre: String,
        clave_empleado: String, id_chofer: String, lat: String, lng: String, foto: String
    ) {
        // All ten fields go into one editor and a single commit, so they are written together. lat
        // and lng are stored as strings and parsed back by loadUsuario. The token and push token
        // are not touched here, so they keep their own values.
        var myPrefs = sharedPreferences
        if (myPrefs != null) {
            var edit = myPrefs.edit()
            edit.putString(PrefsEnum.usuario_id.value, usuario_id)
            edit.putString(PrefsEnum.usuario.value, usuario)
            edit.putString(PrefsEnum.nombre.value, nombre)
            edit.putString(PrefsEnum.almacen_id.value, almacen_id)
            edit.putString(PrefsEnum.almacen_nombre.value, almacen_nombre)
            edit.putString(PrefsEnum.clave_empleado.value, clave_empleado)
            edit.putString(PrefsEnum.id_chofer.value, id_chofer)
            edit.putString(PrefsEnum.lat.value, lat)
            edit.putString(PrefsEnum.lng.value, lng)
            edit.putString(PrefsEnum.foto.value, foto)
            edit.commit()
        }
    }

    /**
     * Load data user from preferences
     */
    fun loadUsuario(context: Context) {
        // Missing string keys load as "". The token and push token are read here too, although
        // they are written by their own save methods.
        var myPrefs = sharedPreferences
        if (myPrefs != null) {
            Usuario.setValue(myPrefs.getString(PrefsEnum.token.value, ""), PrefsEnum.token)
            Usuario.setValue(myPrefs.getString(PrefsEnum.usuario_id.value, ""), PrefsEnum.usuario_id)
            Usuario.setValue(myPrefs.getString(PrefsEnum.usuario.value, ""), PrefsEnum.usuario)
            Usuario.setValue(myPrefs.getString(PrefsEnum.nombre.value, ""), PrefsEnum.nombre)
            Usuario.setValue(myPrefs.getString(PrefsEnum.almacen_id.value, ""), PrefsEnum.almacen_id)
            Usuario.setValue(myPrefs.getString(PrefsEnum.almacen_nombre.value, ""), PrefsEnum.almacen_nombre)
            Usuario.setValue(myPrefs.getString(PrefsEnum.clave_empleado.value, ""), PrefsEnum.clave_empleado)
            Usuario.setValue(myPrefs.getString(PrefsEnum.id_chofer.value, ""), PrefsEnum.id_chofer)
            Usuario.setDoubleValue((myPrefs.getString(PrefsEnum.lat.value, ""))?.toDoubleOrNull() ?: 0.0, PrefsEnum.lat)
            Usuario.setDoubleValue((myPrefs.getString(PrefsEnum.lng.value, ""))?.toDoubleOrNull() ?: 0.0, PrefsEnum.lng)
            Usuario.setValue(myPrefs.getString(PrefsEnum.foto.value, ""), PrefsEnum.foto)
            Usuario.setValue(myPrefs.getString(PrefsEnum.push_token.value, ""), PrefsEnum.push_token)


        } else {
            // Opens the preferences file named by PrefsEnum.prefsName in private mode and caches
            // it, so later save calls store data. The reads that follow match the other branch.
            sharedPreferences = context.getSharedPreferences(PrefsEnum.prefsName.value, Context.MODE_PRIVATE)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.token.value, ""), PrefsEnum.token)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.usuario_id.value, ""), PrefsEnum.usuario_id)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.usuario.value, ""), PrefsEnum.usuario)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.nombre.value, ""), PrefsEnum.nombre)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.almacen_id.value, ""), PrefsEnum.almacen_id)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.almacen_nombre.value, ""), PrefsEnum.almacen_nombre)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.clave_empleado.value, ""), PrefsEnum.clave_empleado)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.id_chofer.value, ""), PrefsEnum.id_chofer)
            Usuario.setDoubleValue((sharedPreferences!!.getString(PrefsEnum.lat.value, ""))?.toDoubleOrNull() ?: 0.0, PrefsEnum.lat)
            Usuario.setDoubleValue((sharedPreferences!!.getString(PrefsEnum.lng.value, ""))?.toDoubleOrNull() ?: 0.0, PrefsEnum.lng)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.foto.value, ""), PrefsEnum.foto)
            Usuario.setValue(sharedPreferences!!.getString(PrefsEnum.push_token.value, ""), PrefsEnum.push_token)

        }
    }
}
