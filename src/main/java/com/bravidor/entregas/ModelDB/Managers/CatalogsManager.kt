/*
 * Holds in-memory catalogs for the delivery screens: a fixed list of status filters, the event
 * types and the delivery-date choices. Event types and dates follow the same path: a
 * NetworkManager request, a check that the reply has code, data and message with code "0001",
 * storing the data array as a JSON string in SharedPreferences, then a reload that rebuilds the
 * list from that string. The load methods do nothing while Constants.sharedPreferences is null.
 * The event-type and date lists are cleared and refilled in place, so any holder of those lists
 * sees each reload.
 */
package com.bravidor.entregas.ModelDB.Managers

import android.content.Context
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

object CatalogsManager {
    //Vars
    var tipo_evento_array = arrayListOf<Evento>()
    /**
     * loadFiltros assigns a new list here, so references taken before that call keep the old
     * contents.
     */
    var entregas_filter_array = arrayListOf<Filtro>()
    //SharedPreferences
    var fechas_entrega = "fechas_entrega"
    var tipo_evento = "tipo_evento"

    //Methods
    fun loadFiltros() {
        entregas_filter_array = ArrayList()

        val all = Filtro("Todas", FiltroEnum.Todas)
        val pendientes = Filtro("Pendientes", FiltroEnum.Pendientes)
        val aceptadas = Filtro("Aceptadas", FiltroEnum.Aceptadas)
        val entregadas = Filtro("Entregadas", FiltroEnum.Entregadas)

        // The order added is the display order and matches the FiltroEnum codes 0 to 3.
        entregas_filter_array.add(all)
        entregas_filter_array.add(pendientes)
        entregas_filter_array.add(aceptadas)
        entregas_filter_array.add(entregadas)
    }

    fun loadTipoEvento() {
        if (Constants.sharedPreferences != null) {
            val sharedPreferences = Constants.sharedPreferences!!

            // An empty result means nothing is stored; the list then keeps whatever it held
            // before.
            val json = sharedPreferences.getString(tipo_evento, "")
            if (json.isNotEmpty()) {
                val array= JSONArray(json)

                // Clearing happens only after JSONArray parses, so a malformed stored string
                // throws and leaves the old list untouched.
                tipo_evento_array.clear()

                if (array.length()>0){
                    for (i in 0 until array.length()){
                        if (!array.isNull(i)){
                            val obj = array.getJSONObject(i)

                            // Only objects with a non-empty tipo_evento are kept, so
                            // {"tipo_evento":""} or an object without that field is dropped.
                            if (obj.has("tipo_evento") && !obj.isNull("tipo_evento") && obj.optString("tipo_evento") != ""){
                                val objitem = Evento(obj)
                                tipo_evento_array.add(objitem)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After any load, entry 0 is the "Pendientes" item with an empty fecha_entrega.
     */
    var fechas_entrega_array = arrayListOf<FechaEntrega>()
    fun loadFechasEntrega () {
        if (Constants.sharedPreferences != null) {
            val sharedPreferences = Constants.sharedPreferences!!

            val json = sharedPreferences.getString(fechas_entrega, "")

            if (json.isNotEmpty()) {
                val array= JSONArray(json)

                fechas_entrega_array.clear()

                var objitem = FechaEntrega()
                objitem.fecha_entrega = ""
                objitem.titulo = "Pendientes"
                fechas_entrega_array.add(objitem)

                // Dates are compared as strings in this dd/MM/yyyy form, so stored dates only
                // match today if they use the same pattern.
                val sdf = SimpleDateFormat("dd/MM/yyyy")
                val c = Calendar.getInstance().time
                val todayDate = sdf.format(c)

                objitem = FechaEntrega()
                objitem.fecha_entrega = todayDate
                // Only the title of today's entry uses the long month-name form; its fecha_entrega
                // stays in dd/MM/yyyy.
                val format = SimpleDateFormat("dd MMMM yyyy")
                val fecha = format.format(c)
                objitem.titulo = fecha
                fechas_entrega_array.add(objitem)

                if (array.length()>0){
                    for (i in 0 until array.length()){
                        // Unlike loadTipoEvento, null entries are not skipped here; getJSONObject
                        // throws on any entry that is not an object.
                        val obj = array.getJSONObject(i)

                        if (obj.has("fecha_entrega")) {
                            val fecha_entrega = obj.get("fecha_entrega") as? String ?: ""

                            // Today was already added as entry 1, so a stored copy of today is
                            // skipped; for example, stored today plus two other dates gives
                            // Pendientes, today and those two, four entries in all.
                            if (fecha_entrega != "" && fecha_entrega != todayDate){
                                val objitem = FechaEntrega(obj)
                                fechas_entrega_array.add(objitem)
                            }
                        }
                    }
                }
            } else {
                // Nothing stored: offer today and the previous 20 days
                fechas_entrega_array.clear()

                var objitem = FechaEntrega()
                objitem.fecha_entrega = ""
                objitem.titulo = "Pendientes"
                fechas_entrega_array.add(objitem)

                val sdf = SimpleDateFormat("dd/MM/yyyy")
                // This Calendar is moved back one day per loop pass, so it must not be reused for
                // today afterwards.
                val c = Calendar.getInstance()
                val todayDate = sdf.format(c.time)

                var fechas = arrayListOf<String>()
                fechas.add(todayDate)

                // Twenty steps back plus today give 21 dates, so with "Pendientes" the list holds
                // 22 entries, each titled with its own dd/MM/yyyy string.
                for (i in 1..20) {
                    c.add(Calendar.DATE, -1)
                    fechas.add(sdf.format(c.time))
                }

                for (fecha in fechas) {
                    objitem = FechaEntrega()
                    objitem.fecha_entrega = fecha
                    objitem.titulo = fecha
                    fechas_entrega_array.add(objitem)
                }
            }
        }
    }

    fun saveJSONFechas(jsonArray : JSONArray){
        if (Constants.sharedPreferences != null) {

            // An empty array is stored as "[]", which is non-empty, so a later date load takes the
            // first branch and yields only Pendientes and today.
            val defaultJson = jsonArray.toString()
            if (defaultJson.isNotEmpty()) {
                val sharedPreferences = Constants.sharedPreferences!!

                val editor = sharedPreferences.edit()
                editor.putString(fechas_entrega, defaultJson)
                // commit writes synchronously and its boolean result is ignored.
                editor.commit()
            }
        }
    }

    fun saveJSONTipoEvento(jsonArray : JSONArray){
        if (Constants.sharedPreferences != null) {

            val defaultJson = jsonArray.toString()
            if (defaultJson.isNotEmpty()) {
                val sharedPreferences = Constants.sharedPreferences!!

                val editor = sharedPreferences.edit()
                editor.putString(tipo_evento, defaultJson)
                editor.commit()
            }
        }
    }

    /**
     * Errors are only logged, so on failure the event-type list keeps its previous contents.
     */
    fun getTipoEvento(context: Context){
        val networkManager = NetworkManager(context)
        networkManager.listener = object : NetworkManagerListener {

                override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {

                    LogUtility.logMessage("CatalogsManager Result: ${withResult.toString()}")

                    if (withResult.has("code") && withResult.has("data") && withResult.has("message")) {

                        // Any other code is ignored; getJSONArray throws if data is not an array.
                        if (withResult.optString("code") == "0001") {

                            val results = withResult.getJSONArray("data")

                            saveJSONTipoEvento(results)
                            // The reload reads back from SharedPreferences, so it must run after
                            // the save.
                            loadTipoEvento()
                        }
                    }
                }

                override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
                    LogUtility.logMessage("CatalogsManager Error: ${withError.errorMessage}")
                }
            }

        networkManager.getTipoEvento()
    }

    /**
     * Same flow as getTipoEvento, but for the delivery-date catalog.
     */
    fun getFechasEntregaFromWS(context: Context) {
        val networkManager = NetworkManager(context)
        networkManager.listener = object : NetworkManagerListener {

                override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {

                    LogUtility.logMessage("CatalogsManager Result: ${withResult.toString()}")

                    if (withResult.has("code") && withResult.has("data") && withResult.has("message")) {

                        if (withResult.optString("code") == "0001") {

                            val results = withResult.getJSONArray("data")

                            saveJSONFechas(results)
                            // Reloading after the save rebuilds the list with the Pendientes and
                            // today entries first.
                            loadFechasEntrega()
                        }
                    }
                }

                override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
                    LogUtility.logMessage("CatalogsManager Error: ${withError.errorMessage}")
                }
            }

        networkManager.getFechasEntrega()
    }
}
