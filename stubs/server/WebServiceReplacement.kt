// Replacement of the app's web service, which cannot be had here: a small server on loopback that
// answers the paths the WS enum names (and the device-log and GPS tracking addresses) from its seed
// data (seed.json beside this file) and from what the app has sent it since. Every answer is worked
// out from the request and the store; nothing is canned.
package webservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WebServiceReplacement(private val seedFile: File = File("stubs/server/seed.json")) {
    private lateinit var seed: JSONObject
    private lateinit var drivers: JSONArray
    private lateinit var clientes: JSONArray
    private lateinit var eventos: JSONArray
    private val tokens = HashMap<String, JSONObject>()
    private val rutas = HashMap<String, JSONObject>()
    private var lastId = 1000
    private var server = listenOn(0)
    var running = false
        private set

    var lastCodeVersion = 0

    /** Each request as it came: its path and its parameters (form, query or JSON body). */
    val received = mutableListOf<Pair<String, Map<String, String>>>()
    val entregas = mutableListOf<Map<String, String>>()
    val devices = HashMap<String, Map<String, String>>()
    val positions = mutableListOf<Map<String, String>>()
    val deviceLogs = mutableListOf<JSONObject>()

    val baseUrl: String
        get() = "http://127.0.0.1:" + server.address.port
    val reportEventUrl: String
        get() = "$baseUrl/report_event"
    val trackingUrl: String
        get() = "$baseUrl/gps/"

    init {
        reset()
    }

    private fun listenOn(port: Int): HttpServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> answer(exchange) }
        return http
    }

    /** Back to the seed data alone: what was sent before is forgotten. */
    @Synchronized
    fun reset() {
        seed = JSONObject(seedFile.readText())
        drivers = seed.getJSONArray("drivers")
        clientes = seed.getJSONArray("clientes")
        eventos = seed.getJSONArray("eventos")
        lastCodeVersion = seed.getInt("last_code_version")
        listOf(tokens, rutas, devices).forEach { it.clear() }
        listOf(received, entregas, positions, deviceLogs).forEach { it.clear() }
    }

    fun start(): WebServiceReplacement {
        server.start()
        running = true
        return this
    }

    fun stop() {
        server.stop(0)
        running = false
    }

    /** Up again on the same address after stop(). */
    fun restart() {
        server = listenOn(server.address.port)
        start()
    }

    fun received(path: String): List<Map<String, String>> = synchronized(received) { received.filter { it.first == path }.map { it.second } }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = HashMap<String, String>()
        if (path == "/report_event") {
            val json = JSONObject(body)
            json.keys().forEach { params[it] = json.optString(it) }
        } else {
            parseForm(exchange.requestURI.rawQuery, params)
            parseForm(body, params)
        }
        val reply = synchronized(this) {
            synchronized(received) { received.add(path to params) }
            try {
                reply(path, params, body)
            } catch (e: JSONException) {
                result("2001", "Parámetro no válido: " + e.message)
            }
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String?, into: HashMap<String, String>) {
        if (text.isNullOrEmpty()) return
        for (pair in text.split("&")) {
            val key = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
            into[key] = URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
        }
    }

    private fun reply(path: String, p: Map<String, String>, body: String): JSONObject {
        when (path) {
            "/report_event" -> {
                deviceLogs.add(JSONObject(body))
                return JSONObject().put("reportToAWS", seed.getBoolean("report_to_aws"))
            }
            "/gps" -> {
                positions.add(p)
                return JSONObject().put("code", "0001").put("data", JSONObject().put("seconds", seed.getInt("tracking_seconds")))
            }
        }
        if (p["app_ws_id"] != "21") return result("2003", "Aplicación no válida")
        when (path) {
            "/get_token" -> return getToken(p)
            "/get_last_version" -> {
                val version = p["code_version"]?.toIntOrNull() ?: return result("2001", "Falta parámetro obligatorio: code_version")
                return if (version < lastCodeVersion) result("2011", "Hay una nueva versión de la aplicación, actualízala para continuar")
                else result("0001", "Tu aplicación está actualizada")
            }
        }
        val driver = tokens[p["token"]]
        if (driver == null || driver.getString("usuario") != p["s_usuario"]) {
            return result("2004", "Token no válido, favor de generar uno nuevo antes de consumir servicio")
        }
        val idChofer = driver.getString("id_chofer")
        return when (path) {
            "/get_usuario" -> result("0001", "Usuario encontrado", JSONArray().put(copyOf(driver, "contrasena")))
            "/get_entregas_full" -> getEntregas(idChofer, p["fecha_entrega"] ?: return missing("fecha_entrega"))
            "/get_causas_noentrega" -> result("0001", "Causas de no entrega", seed.getJSONArray("causas"))
            "/get_dias_entrega" -> getDiasEntrega(idChofer)
            "/get_tipo_evento" -> result("0001", "Tipos de evento", seed.getJSONArray("tipos_evento"))
            "/get_evento" -> getEventos(idChofer, p["fecha"] ?: "", p["tipo"] ?: return missing("tipo"))
            "/set_evento" -> setEvento(driver, p)
            "/set_fin_evento" -> setFinEvento(idChofer, p)
            "/set_marcado_incompleto" -> setMarcadoIncompleto(idChofer, p)
            "/set_marcado_completo" -> setMarcadoCompleto(idChofer, p)
            "/set_no_entrega" -> setNoEntrega(idChofer, p)
            "/set_ruta" -> setRuta(idChofer, p)
            "/cancel_ruta" -> cancelRuta(idChofer, p)
            "/set_entrega" -> setEntrega(idChofer, p)
            "/end_session" -> {
                tokens.remove(p["token"])
                result("0001", "Sesión cerrada")
            }
            "/set_devices" -> {
                devices[p["usuario_id"] ?: return missing("usuario_id")] = p
                result("0001", "Dispositivo actualizado")
            }
            "/get_distancias" -> getDistancias(p["json"] ?: return missing("json"))
            else -> result("2002", "Método no válido")
        }
    }

    private fun result(code: String, message: String, data: Any = JSONArray()): JSONObject =
        JSONObject().put("code", code).put("message", message).put("data", data)

    private fun missing(name: String) = result("2001", "Falta parámetro obligatorio: $name")

    private fun copyOf(json: JSONObject, vararg without: String): JSONObject {
        val copy = JSONObject(json.toString())
        without.forEach { copy.remove(it) }
        return copy
    }

    private fun nextId() = (++lastId).toString()

    private fun today() = dateOf(Date())

    private fun dateOf(date: Date) = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date)

    private fun getToken(p: Map<String, String>): JSONObject {
        val usuario = p["usuario"] ?: return missing("usuario")
        val contrasena = p["contrasena"] ?: return missing("contrasena")
        val driver = objects(drivers).firstOrNull { it.getString("usuario") == usuario && it.getString("contrasena") == contrasena }
            ?: return result("1002", "Usuario o contraseña incorrectos")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = driver
        return result("0001", "Bienvenido " + driver.getString("nombre"), JSONArray().put(JSONObject().put("token", token)))
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun clientesOf(idChofer: String) = objects(clientes).filter { it.getString("id_chofer") == idChofer }

    private fun documentosOf(cliente: JSONObject) = objects(cliente.getJSONArray("documentos"))

    private fun partidasOf(documento: JSONObject) = objects(documento.getJSONArray("partidas"))

    private fun partidasOf(idChofer: String) = clientesOf(idChofer).flatMap { documentosOf(it) }.flatMap { partidasOf(it) }

    private fun isClosed(partida: JSONObject) = partida.optString("fecha_entrega") != "" || partida.optString("fecha_noentrega") != ""

    /** "" gives the deliveries still open; a date gives those whose items were delivered or rejected that day. */
    private fun getEntregas(idChofer: String, fecha: String): JSONObject {
        val data = JSONArray()
        for (cliente in clientesOf(idChofer)) {
            val partidas = documentosOf(cliente).flatMap { partidasOf(it) }
            val matches = if (fecha == "") partidas.any { !isClosed(it) }
            else partidas.any { it.optString("fecha_entrega") == fecha || it.optString("fecha_noentrega") == fecha }
            if (matches) data.put(JSONObject(cliente.toString()))
        }
        return result("0001", "Entregas encontradas: " + data.length(), data)
    }

    private fun getDiasEntrega(idChofer: String): JSONObject {
        val dates = partidasOf(idChofer).flatMap { listOf(it.optString("fecha_entrega"), it.optString("fecha_noentrega")) }
            .filter { it != "" }.distinct().sortedByDescending { SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(it) }
        val data = JSONArray()
        for (date in dates) {
            val title = SimpleDateFormat("dd MMMM yyyy", Locale("es", "MX")).format(SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(date)!!)
            data.put(JSONObject().put("fecha_entrega", date).put("titulo", title))
        }
        return result("0001", "Días de entrega", data)
    }

    private fun getEventos(idChofer: String, fecha: String, tipo: String): JSONObject {
        val data = JSONArray()
        objects(eventos).filter { it.getString("id_chofer") == idChofer && it.getString("tipo") == tipo && (fecha == "" || it.getString("fecha") == fecha) }
            .sortedByDescending { it.getString("unix_time").toLong() }
            .forEach { data.put(it) }
        return result("0001", "Eventos encontrados: " + data.length(), data)
    }

    private fun setEvento(driver: JSONObject, p: Map<String, String>): JSONObject {
        val tipoEventoId = p["tipo_evento_id"] ?: return missing("tipo_evento_id")
        val unixTime = p["unix_time"]?.toLongOrNull() ?: return missing("unix_time")
        val tipoEvento = objects(seed.getJSONArray("tipos_evento")).firstOrNull { it.getString("tipo_evento_id") == tipoEventoId }
            ?: return result("1004", "Tipo de evento desconocido")
        val evento = JSONObject().put("evento_id", nextId()).put("id_chofer", driver.getString("id_chofer")).put("tipo", "1")
            .put("tipo_evento_id", tipoEventoId).put("tipo_evento", tipoEvento.getString("tipo_evento")).put("icono", tipoEvento.getString("icono"))
            .put("unix_time", unixTime.toString()).put("fecha", dateOf(Date(unixTime * 1000)))
            .put("observa", p["observa"] ?: "").put("observa_jefe", "").put("str_estatus", "Registrado").put("color_estatus", "#1565C0")
            .put("chofer", driver.getString("nombre")).put("chofer_foto", driver.getString("foto")).put("jefe_almacen", "")
        for (key in listOf("lat", "lng", "lat_pin", "lng_pin")) evento.put(key, p[key] ?: "")
        eventos.put(evento)
        return result("0001", "Evento registrado")
    }

    private fun setFinEvento(idChofer: String, p: Map<String, String>): JSONObject {
        val tarea = objects(eventos).firstOrNull { it.getString("evento_id") == p["evento_id"] && it.getString("id_chofer") == idChofer && it.getString("tipo") == "2" }
            ?: return result("1003", "Sin registros")
        if (tarea.getString("str_estatus") == "Finalizada") return result("1004", "La tarea ya fue finalizada")
        tarea.put("str_estatus", "Finalizada").put("color_estatus", "#2E7D32").put("observa", p["observa"] ?: "").put("foto", p["foto"] ?: "")
        return result("0001", "Tarea finalizada")
    }

    private fun partida(idChofer: String, referenciaId: String?, partidaId: String?): JSONObject? =
        clientesOf(idChofer).flatMap { documentosOf(it) }.filter { it.getString("referencia_id") == referenciaId }
            .flatMap { partidasOf(it) }.firstOrNull { it.getString("partida_id") == partidaId }

    private fun setMarcadoIncompleto(idChofer: String, p: Map<String, String>): JSONObject {
        val partida = partida(idChofer, p["referencia_id"], p["partida_id"]) ?: return result("1003", "Sin registros")
        partida.put("confirmacion", "1").put("material_incompleto", "1")
        return result("0001", "Partida marcada como incompleta")
    }

    private fun setMarcadoCompleto(idChofer: String, p: Map<String, String>): JSONObject {
        val cliente = clientesOf(idChofer).firstOrNull { it.getString("cliente_id") == p["cliente_id"] && it.getString("lugar_entrega_id") == p["lugar_entrega_id"] }
            ?: return result("1003", "Sin registros")
        for (partida in documentosOf(cliente).flatMap { partidasOf(it) }) {
            if (partida.optString("material_incompleto") != "1") partida.put("confirmacion", "1").put("material_incompleto", "0")
        }
        return result("0001", "Entrega marcada como completa")
    }

    private fun setNoEntrega(idChofer: String, p: Map<String, String>): JSONObject {
        val partida = partida(idChofer, p["referencia_id"], p["partida_id"]) ?: return result("1003", "Sin registros")
        val causa = objects(seed.getJSONArray("causas")).firstOrNull { it.getString("causa_noentrega_id") == p["causa_noentrega_id"] }
            ?: return result("1004", "Causa de no entrega desconocida")
        val fecha = p["unixtime_entregado"]?.takeIf { it != "" } ?: today()
        partida.put("fecha_noentrega", fecha).put("causa_noentrega", causa.getString("descripcion"))
            .put("causa_noentrega_id", causa.getString("causa_noentrega_id")).put("foto_no_entrega", p["foto"] ?: "")
        return result("0001", "No entrega registrada")
    }

    private fun setRuta(idChofer: String, p: Map<String, String>): JSONObject {
        val cliente = clientesOf(idChofer).firstOrNull { it.getString("cliente_id") == p["cliente_id"] && it.getString("lugar_entrega_id") == p["lugar_entrega_id"] }
            ?: return result("1003", "Sin registros")
        val rutaId = nextId()
        rutas[rutaId] = JSONObject().put("id_chofer", idChofer).put("cliente_id", cliente.getString("cliente_id"))
            .put("lugar_entrega_id", cliente.getString("lugar_entrega_id")).put("camion_id", p["camion_id"] ?: "").put("fecha", p["fecha"] ?: "")
        return result("0001", "Ruta iniciada", JSONArray().put(JSONObject().put("ruta_id", rutaId)))
    }

    private fun cancelRuta(idChofer: String, p: Map<String, String>): JSONObject {
        val ruta = rutas[p["ruta_id"]]?.takeIf { it.getString("id_chofer") == idChofer && !it.has("cancelada") }
            ?: return result("1003", "Sin registros")
        ruta.put("cancelada", p["fecha"] ?: "")
        return result("0001", "Ruta cancelada")
    }

    /** The route must be one this server started and nobody cancelled; otherwise the app is asked for a new one (2005). */
    private fun setEntrega(idChofer: String, p: Map<String, String>): JSONObject {
        val ruta = rutas[p["ruta_id"]]
        if (ruta == null || ruta.has("cancelada") || ruta.getString("id_chofer") != idChofer) {
            return result("2005", "Es necesario generar la ruta nuevamente")
        }
        val folios = objects(JSONArray(p["json"] ?: return missing("json"))).map { it.getString("folio") }
        val fecha = p["fecha_entrega"]?.toLongOrNull()?.let { dateOf(Date(it * 1000)) } ?: today()
        val documentos = clientesOf(idChofer).flatMap { documentosOf(it) }.filter { it.getString("folio") in folios }
        if (documentos.isEmpty()) return result("1003", "Sin registros")
        for (partida in documentos.flatMap { partidasOf(it) }) {
            if (!isClosed(partida) && partida.optString("confirmacion") == "1" && partida.optString("material_incompleto") != "1") {
                partida.put("fecha_entrega", fecha)
            }
        }
        entregas.add(p)
        return result("0001", "Entrega registrada")
    }

    /** A straight route for each leg asked: two steps, through the midpoint. */
    private fun getDistancias(json: String): JSONObject {
        val data = JSONArray()
        for (coord in objects(JSONObject(json).getJSONArray("coords"))) {
            val start = JSONObject().put("lat", coord.getDouble("lat_origen")).put("lng", coord.getDouble("lng_origen"))
            val end = JSONObject().put("lat", coord.getDouble("lat_destino")).put("lng", coord.getDouble("lng_destino"))
            val middle = JSONObject().put("lat", (start.getDouble("lat") + end.getDouble("lat")) / 2).put("lng", (start.getDouble("lng") + end.getDouble("lng")) / 2)
            val steps = JSONArray().put(JSONObject().put("start_location", start).put("end_location", middle))
                .put(JSONObject().put("start_location", middle).put("end_location", end))
            val routes = JSONArray().put(JSONObject().put("legs", JSONArray().put(JSONObject().put("steps", steps))))
            data.put(JSONObject().put("ruta", JSONObject().put("routes", routes)))
        }
        return result("0001", "Rutas calculadas", data)
    }
}
