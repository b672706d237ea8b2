/*
 * Sends POST requests built from string parameter maps to server endpoints and passes each reply
 * to a single listener. Every request method starts from getDeviceParams (device id, versions,
 * time, network type). It then adds session values read through Usuario.getValue plus its own
 * arguments, wraps the map with setRequest and adds it to requestQueue. That queue is created from
 * context on first use and reused after that. Replies arrive asynchronously in
 * didFinishWithResponse or didFinishWithError, which call listener.networkManagerDidFinish with
 * either a JSONObject or a VallenError; the callback carries no tag naming the call that produced
 * it, so overlapping calls on one instance share one handler. updateDeviceAWS is the exception: it
 * posts a JSON body to Constants.kURLReportEvent and handles its own reply. The companion offers a
 * connectivity check and getData, which unwraps a reply or shows an error dialog.
 */
package com.bravidor.entregas.Networking

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.bravidor.entregas.Database.PartidasEnum
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.ConnectionType
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance owns one context, one listener and one lazily built queue; the two constructors
 * differ only in whether the listener is given up front.
 */
class NetworkManager {

    /**
     * When this is null, getDeviceParams returns only an empty deviceid, and every
     * Usuario.getValue call receives null as its context.
     */
    private var context: Context? = null
    /**
     * Public and mutable, so a caller can swap handlers between calls; while it is null, every
     * reply and error is dropped because each callback goes through a null-safe let.
     */
    var listener: NetworkManagerListener? = null
    /**
     * Stays null until the first request method runs; all later requests from this instance share
     * the same queue.
     */
    private var requestQueue: RequestQueue? = null

    companion object {

        /**
         * Returns false for a null context or when the service is not a ConnectivityManager;
         * otherwise it uses the active network's isConnected flag. By contrast,
         * isConnectedToInternet checks only the network type.
         */
        fun isInternetAvailable(fromContext: Context?): Boolean {
            var available = false
            fromContext?.apply {
                val connManager = getSystemService(Context.CONNECTIVITY_SERVICE)
                if (connManager is ConnectivityManager) {
                    val netInfo = connManager.activeNetworkInfo
                    available = netInfo?.isConnected ?: false
                }
            }
            return available
        }

        /**
         * A missing or non-string "code" becomes "" before it reaches WS_Code.evaluateCode. When
         * the status is true, the map holds the "data" value, and the caller must check which JSON
         * type it got. When the status is false, the map holds null under "data".
         */
        fun getData(withResponse: JSONObject, fromContext: Context): HashMap<String, Any?> {
            val resCode = WS_Code.evaluateCode(
                ((withResponse.opt("code")
                        as? String) ?: "")
            )

            if (resCode.status) {
                // The JSONObject cast is tried first, then JSONArray; a string, number or missing
                // "data" fails both casts. For example, {"data":[1,2]} yields a JSONArray, while
                // {"data":"x"} yields null.
                val data = ((withResponse.opt("data") as? JSONObject) ?: (withResponse.opt("data") as? JSONArray))
                return hashMapOf("data" to data)
            } else {
                // AlertDialog needs a context that can show windows, such as an Activity; the
                // method returns as soon as show() is called, without waiting for the user.
                val builder = AlertDialog.Builder(fromContext)
                with(builder)
                {
                    setTitle("¡Error!")
                    setMessage(resCode.message)
                    // Each of the two buttons only writes a debug log line and closes the dialog;
                    // the choice is not reported back to the caller of getData.
                    setPositiveButton("Reintentar", DialogInterface.OnClickListener(function = { dialog, id ->
                        Log.d("Network Manager", "Retry was pressed")
                    }))
                    setNegativeButton("Cancelar", DialogInterface.OnClickListener { dialog, id ->
                        Log.d("Network Manager", "Cancel was pressed")
                    })
                    show()
                }
                return hashMapOf("data" to null)
            }
        }

    }

    /**
     * Delegates to the context-only constructor first, so context is set before the listener is
     * stored.
     */
    constructor(context: Context?, listener: NetworkManagerListener) : this(
        context
    ) {
        this.listener = listener
    }
    /**
     * Leaves listener null; replies to any request sent before a listener is assigned are
     * discarded.
     */
    constructor(context: Context?) {
        this.context = context
    }

    /**
     * Sends the stored user under both "usuario" and "s_usuario", adds the driver and warehouse
     * ids, and fixes "tipo" at "1".
     */
    fun getTipoEvento(){
        val url = WS.Get_Tipo_Evento.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)
        params["almacen_id"] = Usuario.getValue(context,PrefsEnum.almacen_id)
        params["tipo"] = "1"

        LogUtility.logMessage("URL : ${url}")
        LogUtility.logMessage("POST PARAMS GET TIPO EVENTO: $params")

        val request = setRequest(params, Request.Method.POST, url)
        // The queue is created here only on the first call; each request method repeats this lazy
        // check, so any of them can be the first to run.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
        requestQueue?.add(request)

    }
    /**
     * Builds the same session parameters as getTipoEvento, but without "tipo".
     */
    fun getFechasEntrega(){
        val url = WS.Get_Fecha_Entrega.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)
        params["almacen_id"] = Usuario.getValue(context,PrefsEnum.almacen_id)

        LogUtility.logMessage("URL : ${url}")
        LogUtility.logMessage("POST PARAMS GET FECHAS ENTREGA: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
        requestQueue?.add(request)
    }

    /**
     * Starts from only the device id, not the full device map, so versions, time and network type
     * are not sent with this call.
     */
    fun getUsuario(){
        val url = WS.Get_Usuario.getUrl()
        val deviceParams = getDeviceParams()
        val params = hashMapOf(
            "deviceid" to (deviceParams["deviceid"] ?: "")
        )
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)

        LogUtility.logMessage("URL : ${url}")
        LogUtility.logMessage("POST PARAMS GET USUARIO: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
        requestQueue?.add(request)

    }

    /**
     * Only posts the session values; nothing stored locally is cleared by this method.
     */
    fun cerrar_sesion(){
        val url = WS.Cerrar_Sesion.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)

        LogUtility.logMessage("URL : ${url}")
        LogUtility.logMessage("POST PARAMS CERRAR SESION: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
        requestQueue?.add(request)
    }

    /**
     * This is the only call that sends credentials and no stored token. The user name comes from
     * the argument, not from stored preferences, and like getUsuario only the device id is taken
     * from the device map.
     */
    fun getToken(usuario: String, contrasena: String){
        val url = WS.Get_Token.getUrl()
        val deviceParams = getDeviceParams()
        val params = hashMapOf(
            "deviceid" to (deviceParams["deviceid"] ?: "")
        )
        params["app_ws_id"] = Usuario.app_ws_id
        params["contrasena"] = contrasena
        params["usuario"] = usuario

        LogUtility.logMessage("POST GET TOKEN URL: $url")
        // The password is left out of the log
        LogUtility.logMessage("POST PARAMS GET TOKEN: ${params.filterKeys { it != "contrasena" }}")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * Sends just the device fields and app_ws_id, with no token or user, so it can run before a
     * session exists.
     */
    fun getLastVersion(){
        val url = WS.Get_Last_Version.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id

        LogUtility.logMessage("URL : ${url}")
        LogUtility.logMessage("POST PARAMS GET LAST VERSION: $params")

        val request = setRequest(params,Request.Method.POST,url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)

    }

    /**
     * The date string is passed through unchanged; any formatting is left to the caller.
     */
    fun getEntregas(fecha_entrega: String) {
        val url = WS.Get_Entregas.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)
        params["fecha_entrega"] = fecha_entrega

        LogUtility.logMessage("POST PARAMS GET ENTREGAS: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)

    }

    /**
     * Sends the session token, user and driver id on top of the device fields, with no arguments
     * of its own.
     */
    fun getCausasNoEntrega(){
        val url = WS.Get_Causas_NoEntrega.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)

        LogUtility.logMessage("URL: $url")
        LogUtility.logMessage("POST PARAMS CAUSAS: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)

    }

    /**
     * The URL is looked up after the parameters are built; the order has no effect because neither
     * step depends on the other.
     */
    fun cancel_ruta(ruta_id: String,fecha: String) {
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["ruta_id"] = ruta_id
        params["fecha"] = fecha

        LogUtility.logMessage("POST CANCEL RUTA: $params")

        val url = WS.Cancel_Ruta.getUrl()
        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)

    }

    /**
     * Reads user id, driver id and warehouse id from stored preferences and adds the four caller
     * values as given.
     */
    fun set_ruta(camion_id: String,lugar_entrega_id: String,cliente_id: String,fecha: String) {
        val url = WS.Set_Ruta.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["usuario_id"] = Usuario.getValue(context,PrefsEnum.usuario_id)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)
        params["almacen_id"] = Usuario.getValue(context,PrefsEnum.almacen_id)
        params["camion_id"] = camion_id
        params["lugar_entrega_id"] = lugar_entrega_id
        params["cliente_id"] = cliente_id
        params["fecha"] = fecha

        LogUtility.logMessage("POST SET RUTA: $params")
        LogUtility.logMessage("POST SET RUTA url: $url")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)

    }

    /**
     * Returns silently, without calling the listener, when there is no Wi-Fi or mobile network or
     * when Usuario.reportToAWS is false. The device block is stored as a string under "device", so
     * the server receives nested JSON as text rather than as an object.
     */
    fun updateDeviceAWS(log: String) {
        if (!isConnectedToInternet(context))
            return
        if (!Usuario.reportToAWS)
            return
        val elem = getDeviceParamsJSON()

        val json = JSONObject()

        json.put("s_usuario",Usuario.getValue(context,PrefsEnum.usuario))

        json.put("log",log)

        json.put("device",elem.toString())
        json.put("app_ws_id", Usuario.app_ws_id)
        json.put("token", Usuario.getValue(context, PrefsEnum.token))
        json.put("usuario_id", Usuario.getValue(context, PrefsEnum.usuario_id))

        LogUtility.logMessage("POST UPDATE DEVICE: $json")

        val urlApi = Constants.kURLReportEvent
        // With a non-null JSON body, this Volley constructor sends a POST; the reply never reaches
        // didFinishWithResponse.
        val request = JsonObjectRequest(urlApi, json,
            Response.Listener<JSONObject> { response ->
                LogUtility.logMessage("AWS Response: $response")
                // Usuario.reportToAWS changes only when the reply has a non-null "reportToAWS"
                // key. A reply of {"reportToAWS":false} stops later calls at the check above, and
                // the error listener takes no action.
                if (response != null) {
                    if (response.has("reportToAWS") && !response.isNull("reportToAWS"))
                        Usuario.reportToAWS = response.optBoolean("reportToAWS", true)
                }

            }, Response.ErrorListener { error ->

            })
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }
    /**
     * Unlike updateDeviceAWS, the offline branch reports back: the listener receives
     * VallenError("No internet") synchronously, before this method returns.
     */
    fun updateDevice() {
        if (isConnectedToInternet(context)) {
            val params = getDeviceParams()
            params["app_ws_id"] = Usuario.app_ws_id
            params["token"] = Usuario.getValue(context, PrefsEnum.token)
            params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
            params["usuario_id"] = Usuario.getValue(context, PrefsEnum.usuario_id)

            LogUtility.logMessage("POST UPDATE DEVICE: $params")

            val url = WS.Set_devices.getUrl()
            val request = setRequest(params, Request.Method.POST, url)
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
            requestQueue?.add(request)
        } else {
            this.listener?.let { it.networkManagerDidFinish(VallenError("No internet"),this) }
        }
    }

    /**
     * Has the same keys and rules as getDeviceParams, but returns a JSONObject so the block can be
     * nested inside other JSON, as getRutas and updateDeviceAWS do.
     */
    fun getDeviceParamsJSON(): JSONObject {
        var params = JSONObject()
        params.put("deviceid", "")
        context?.let {
            params.put(
                "deviceid", Settings.Secure.getString(
                    context?.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                )
            )
            params.put("os_type", Usuario.osType)
            params.put("app_version", Usuario.appVersion.toString())
            params.put("code_version", Usuario.codeVersion.toString())
            params.put("os_version", Usuario.osVersion)
            params.put("device_model", Usuario.deviceModel)
            params.put("device_name", "Android")
            val c = Calendar.getInstance()
            // Dividing the milliseconds by 1000 with integer division truncates to whole seconds;
            // for example, 1234567890999 ms becomes "1234567890".
            params.put("unix_time", ((c.getTimeInMillis() / 1000).toString()))
            params.put("ip","0.0.0.0")
            params.put("push_token",Usuario.getValue(context,PrefsEnum.push_token))
            // Wi-Fi is checked first. Any other active network counts as Mobile because
            // isConnectedToMobile only excludes Wi-Fi, and Unknown is used only when there is no
            // active network.
            if(isConnectedToWifi(context))
                params.put("network_type", ConnectionType.Wifi.toString())
            else if(isConnectedToMobile(context))
                params.put("network_type", ConnectionType.Mobile.toString())
            else
                params.put("network_type", ConnectionType.Unknown.toString())

        }
        return params
    }
    /**
     * Returns a new map on each call, so callers can add to or overwrite its keys freely; request
     * methods that pass their own unix_time replace the timestamp set here.
     */
    fun getDeviceParams() : HashMap<String,String> {
        var params: HashMap<String, String> = HashMap<String, String>()
        params.put("deviceid", "")
        context?.let {
            params.put(
                "deviceid", Settings.Secure.getString(
                    context?.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                )
            )
            params.put("os_type", Usuario.osType)
            params.put("app_version", Usuario.appVersion.toString())
            params.put("code_version", Usuario.codeVersion.toString())
            params.put("os_version", Usuario.osVersion)
            params.put("device_model", Usuario.deviceModel)
            params.put("device_name", "Android")
            val c = Calendar.getInstance()
            params.put("unix_time", ((c.getTimeInMillis() / 1000).toString()))
            params.put("ip","0.0.0.0")
            params.put("push_token",Usuario.getValue(context,PrefsEnum.push_token))
            if(isConnectedToWifi(context))
                params.put("network_type", ConnectionType.Wifi.toString())
            else if(isConnectedToMobile(context))
                params.put("network_type", ConnectionType.Mobile.toString())
            else
                params.put("network_type", ConnectionType.Unknown.toString())

        }
        return params
    }

    /**
     * Returns true only when the active network's type is Wi-Fi or mobile, whether or not it has
     * finished connecting; any other type, or no active network, gives false.
     */
    fun isConnectedToInternet(context: Context?) : Boolean{
        val connectivityManager = context
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        connectivityManager?.let {
            val activeNetwork = it.activeNetworkInfo
            if(activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * When there is no active network, the safe call yields null, which never equals TYPE_WIFI, so
     * the result is false.
     */
    fun isConnectedToWifi(context: Context?): Boolean {
        val connectivityManager = context
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetworkInfo
        return (activeNetwork?.getType() == ConnectivityManager.TYPE_WIFI)
    }

    /**
     * Any active network that is not Wi-Fi counts here, so an Ethernet or VPN network also returns
     * true.
     */
    fun isConnectedToMobile(context: Context?): Boolean {
        val connectivityManager = context
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetworkInfo
        return (activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
    }

    /**
     * Does not start from getDeviceParams; the device fields and the "coords" array are serialized
     * together into the single "json" string, next to the token and user.
     */
    fun getRutas(withData: JSONArray) {
        val url = WS.Get_Rutas.getUrl()
        val elem = getDeviceParamsJSON()
        elem.put("coords",withData)

        val params = hashMapOf(
            "app_ws_id" to Usuario.app_ws_id,
            "token" to Usuario.getValue(context, PrefsEnum.token),
            "s_usuario" to Usuario.getValue(context,PrefsEnum.usuario),
            "json" to elem.toString()
        )
        LogUtility.logMessage("POST PARAMS RUTAS: $params")

        val request = setRequest(params,Request.Method.POST,url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * Sends the reference, document type, line id and date as given, along with the stored token
     * and user, but without the driver id.
     */
    fun setPartidaNoAceptada(referencia_id: String,tipo_documento: String,partida_id: String,fecha: String) {
        val url = WS.Set_Marcado_Incompleto.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["referencia_id"] = referencia_id
        params["tipo_documento"] = tipo_documento
        params["partida_id"] = partida_id
        params["fecha"] = fecha

        LogUtility.logMessage("SYNC POST PARAMS PARTIDA NO ACEPTADA: $params")
        LogUtility.logMessage("SYNC POST PARAMS PARTIDA NO ACEPTADA URL: $url")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * Sends the driver id from stored preferences, plus the caller's date and type.
     */
    fun get_evento(fecha: String, tipo: String) {
        val url = WS.Get_Evento.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)
        params["fecha"] = fecha
        params["tipo"] = tipo

        LogUtility.logMessage("URL: $url")
        LogUtility.logMessage("Params: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * Posts to the same endpoint entry as set_evento, but takes the user and driver from the
     * arguments instead of from preferences. The caller's unix_time replaces the device timestamp.
     */
    fun Set_Fin_Evento(s_usuario: String, id_chofer: String, observa: String, evento_id: String, unix_time: String, foto: String) {
        val url = WS.Set_Evento.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = s_usuario
        params["id_chofer"] = id_chofer
        params["observa"] = observa
        params["evento_id"] = evento_id
        params["unix_time"] = unix_time
        params["foto"] = foto

        LogUtility.logMessage("URL: $url")
        LogUtility.logMessage("Params: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * Like Set_Fin_Evento but with its own endpoint entry. It also adds lat and lng, read from
     * Usuario.currentLat and currentLng at the moment of the call and sent as strings.
     */
    fun set_fin_evento(s_usuario: String, id_chofer: String, observa: String, evento_id: String, unix_time: String,foto: String) {
        val url = WS.Set_Fin_Evento.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = s_usuario
        params["id_chofer"] = id_chofer
        params["observa"] = observa
        params["evento_id"] = evento_id
        params["unix_time"] = unix_time
        params["foto"] = foto
        params["lat"] = Usuario.currentLat.toString()
        params["lng"] = Usuario.currentLng.toString()

        LogUtility.logMessage("URL: $url")
        LogUtility.logMessage("Params: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }
    /**
     * The caller's user, driver, timestamp and both coordinate pairs are sent as given, and "tipo"
     * is fixed at "1".
     */
    fun set_evento(s_usuario: String, tipo_evento_id: String, almacen_id: String, id_chofer: String, unix_time: String, lat: String, lng: String, lat_pin: String, lng_pin: String, observa: String) {
        val url = WS.Set_Evento.getUrl()
        val params = getDeviceParams()
        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = s_usuario
        params["id_chofer"] = id_chofer
        params["tipo_evento_id"] = tipo_evento_id
        params["id_chofer"] = id_chofer
        params["almacen_id"] = almacen_id
        params["unix_time"] = unix_time
        params["lat"] = lat
        params["lng"] = lng
        params["lat_pin"] = lat_pin
        params["lng_pin"] = lng_pin
        params["observa"] = observa
        params["tipo"] = "1"

        LogUtility.logMessage("URL: $url")
        LogUtility.logMessage("Params: $params")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * The timestamp key is taken from PartidasEnum.unixtime_entregado.value, so the name sent
     * follows that enum entry. This call writes nothing to the log.
     */
    fun setPartidaNoEntregada(referencia_id: String,causa_noentrega_id: String,partida_id: String,foto: String,unixtime_NoEntrega: String) {
        val url = WS.Set_No_Entrega.getUrl()
        val params = getDeviceParams()

        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)
        params["referencia_id"] = referencia_id
        params["causa_noentrega_id"] = causa_noentrega_id
        params["partida_id"] = partida_id
        params["foto"] = foto
        params[PartidasEnum.unixtime_entregado.value] = unixtime_NoEntrega

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * Sends params, which includes firma and all the device fields. Only syncParams is logged, and
     * it leaves out firma and the device fields other than deviceid.
     */
    fun setEntrega(json: String, firma: String, nombre_firma: String, ruta_id: String, lat: String,lng: String,fecha: String) {
        val url = WS.Set_Entrega.getUrl()
        val params = getDeviceParams()

        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)
        params["json"] = json
        params["firma"] = firma
        params["nombre_firma"] = nombre_firma
        params["ruta_id"] = ruta_id
        // Takes the device id from a second getDeviceParams call; the id read from Settings.Secure
        // is the same as the one already in params.
        params["deviceid"] = getDeviceParams().get("deviceid") ?: ""
        params["lat"] = lat
        params["lng"] = lng
        params["fecha_entrega"] = fecha

        val syncParams = hashMapOf(
            "app_ws_id" to Usuario.app_ws_id,
            "token" to Usuario.getValue(context, PrefsEnum.token),
            "s_usuario" to Usuario.getValue(context,PrefsEnum.usuario),
            "id_chofer" to Usuario.getValue(context,PrefsEnum.id_chofer),
            "json" to json,
            "nombre_firma" to nombre_firma,
            "ruta_id" to ruta_id,
            "lat" to lat,
            "lng" to lng,
            "fecha_entrega" to fecha
        )
        syncParams["deviceid"] = getDeviceParams().get("deviceid") ?: ""

        LogUtility.logMessage("SYNC POST PARAMS DOCUMENTOS ENTREGADO: $syncParams")
        LogUtility.logMessage("SYNC POST PARAMS DOCUMENTOS ENTREGADO url: $url")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * Sends the client, place and date as given, with the stored token, user and driver id.
     */
    fun setMarcadoCompleto(cliente_id: String,lugar_entrega_id: String,fecha: String) {
        val url = WS.Set_Marcado_Completo.getUrl()
        val params = getDeviceParams()

        params["app_ws_id"] = Usuario.app_ws_id
        params["token"] = Usuario.getValue(context,PrefsEnum.token)
        params["s_usuario"] = Usuario.getValue(context,PrefsEnum.usuario)
        params["id_chofer"] = Usuario.getValue(context,PrefsEnum.id_chofer)
        params["cliente_id"] = cliente_id
        params["lugar_entrega_id"] = lugar_entrega_id
        params["fecha"] = fecha

        LogUtility.logMessage("SYNC POST PARAMS Marcado Completo: $params")
        LogUtility.logMessage("SYNC POST PARAMS Marcado Completo url: $url")

        val request = setRequest(params, Request.Method.POST, url)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        requestQueue?.add(request)
    }

    /**
     * Every response from this builder is passed to didFinishWithResponse or didFinishWithError,
     * so all of these calls report through the same listener.
     */
    private fun setRequest(postParams: HashMap<String,String>,method: Int,url: String): PostStringRequest {
        // The Response.Listener and ErrorListener lambdas capture this instance, so it stays
        // reachable until the queue delivers or drops the request.
        return PostStringRequest(
            postParams,
            method,
            url,
            Response.Listener { response ->
                didFinishWithResponse(response)
            },
            Response.ErrorListener { error ->
                didFinishWithError(error)
            })
    }

    /**
     * The body must parse as a JSONObject. A reply such as "[]" or plain text throws here and
     * reaches the listener as VallenError(e), and a null body yields the fixed error message.
     */
    private fun didFinishWithResponse(response: String?) {
        //Cuando termina la peticion de forma exitosa
        if (response != null) {
            try {
                LogUtility.logMessage("Network Response: $response")
                val jsonResponse = JSONObject(response);
                // The listener call sits inside the try block, so an exception thrown by the
                // listener while handling a good reply is caught and reported again as a
                // VallenError, which means a second callback for the same request.
                this.listener?.let { it.networkManagerDidFinish(jsonResponse,this) }

            } catch (e: Exception) {
                this.listener?.let { it.networkManagerDidFinish(VallenError(e),this) }
            }
        } else {
            this.listener?.let { it.networkManagerDidFinish(VallenError("Error al recibir respuesta del servidor"),this) }
        }
    }

    /**
     * The error may be null; in that case the log line shows "null" and VallenError receives null.
     */
    private fun didFinishWithError(error: VolleyError?) {
        LogUtility.logMessage("NetworkManager Error: ${error?.message}")
        this.listener?.let { it.networkManagerDidFinish(VallenError(error),this) }
    }
}
