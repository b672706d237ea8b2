/*
 * Drives the app's network client against the replacement web service and checks what each call
 * hands back. One listener puts every reply into results and every failure into errors. nextReply
 * waits for the next entry, so each test sends a request and then reads its reply, in that order.
 * The tests cover the result-code table, the token and driver lookups, the delivery list as parsed
 * by Cliente, an upload seen in a later listing, and a stopped server.
 */
package com.bravidor.entregas

import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.Networking.WS_Code
import com.bravidor.entregas.Utility.PrefsEnum
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkManagerTest : AppTest() {
    private val results = mutableListOf<JSONObject>()
    private val errors = mutableListOf<VallenError>()
    /**
     * Built on first use inside a test rather than when the test instance is created. All of a
     * test's calls share it, so both lists collect from the one client.
     */
    private val manager by lazy {
        NetworkManager(app, object : NetworkManagerListener {
            override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) { results.add(withResult) }
            override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) { errors.add(withError) }
        })
    }

    /**
     * The count is taken before waiting, so only a reply that arrives after the call counts. The
     * wait also ends on any error, and then results.last() gives an older reply, or throws
     * NoSuchElementException when there is none.
     */
    private fun nextReply(): JSONObject {
        val count = results.size
        waitFor("the reply") { results.size > count || errors.isNotEmpty() }
        return results.last()
    }

    @Test
    fun theResultCodesTellSuccessFromEachError() {
        assertTrue(WS_Code.evaluateCode("0001").status)
        assertEquals(WS_Code.Companion.Estatus("Token no válido, favor de generar uno nuevo antes de consumir servicio", false), WS_Code.evaluateCode("2004"))
        // Codes are matched exactly: a leading space turns a known code into an unknown one.
        assertEquals("Código desconocido", WS_Code.evaluateCode(" 0001").message)
        assertEquals("Código nulo", WS_Code.evaluateCode(null).message)
        assertFalse(WS_Code.evaluateCode("1003").status)
        // A success code with no data key still gives a map whose data entry is null, and so does
        // an object with no code at all.
        assertNull(NetworkManager.getData(JSONObject().put("code", "0001"), app)["data"])
        assertNull(NetworkManager.getData(JSONObject(), app)["data"])
        // The getData calls above leave a dialog with the unknown-code text, so getData reports on
        // screen as well as in its result.
        assertTrue(dialogTexts().contains("Código desconocido"))
    }

    @Test
    fun aTokenForTheDriverThenItsDataAndAWrongPasswordGetsTheServersMessage() {
        manager.getToken("jperez", "entrega123")
        val token = nextReply().getJSONArray("data").getJSONObject(0).getString("token")
        // The token and user name are put in preferences before getUsuario, which takes no
        // arguments.
        Usuario.setValue(token, PrefsEnum.token)
        Usuario.setValue("jperez", PrefsEnum.usuario)
        manager.getUsuario()
        val driver = nextReply().getJSONArray("data").getJSONObject(0)
        assertEquals("Juan Pérez", driver.getString("nombre"))
        assertEquals("15", driver.getString("id_chofer"))

        manager.getToken("jperez", "otra")
        // A rejected login arrives through the result callback, not the error one, and carries the
        // server's message.
        assertEquals("Usuario o contraseña incorrectos", nextReply().getString("message"))
    }

    @Test
    fun theDeliveriesOfADateParseIntoClientsDocumentsAndItems() {
        signIn()
        // An empty date string is passed, and the replacement server still answers with two
        // clients.
        manager.getEntregas("")
        val data = nextReply().getJSONArray("data")
        val clientes = (0 until data.length()).map { Cliente(data.getJSONObject(it)) }
        assertEquals(listOf("1001", "1002"), clientes.map { it.cliente_id })
        assertEquals(25.6582, clientes[1].lat, 0.0)
        assertEquals(listOf("5001", "5002"), clientes[0].documentos.map { it.folio })
        assertEquals("#9E9E9E", clientes[0].documentos[0].partidas[0].color_codigo)
        // partidasCount is 3 for the first client, whose documents are 5001 and 5002.
        assertEquals(3, clientes[0].partidasCount)
    }

    @Test
    fun anUploadShowsInTheNextDeliveries() {
        signIn()
        // setEntrega uses the route id from the set_ruta reply, so these calls must run in this
        // order. Its last argument is in seconds, from Date().time / 1000.
        manager.setMarcadoCompleto("1001", "9001", "1765500000")
        nextReply()
        manager.set_ruta("44", "9001", "1001", "1765500000")
        val rutaId = nextReply().getJSONArray("data").getJSONObject(0).getString("ruta_id")
        manager.setEntrega("[{\"almacen_id\":\"3\",\"folio\":\"5001\"}]", "ZmlybWE", "Ana Ruiz", rutaId, "25.67", "-100.31", (Date().time / 1000).toString())
        assertEquals("0001", nextReply().getString("code"))
        // getEntregas takes a dd/MM/yyyy date, and in today's listing the delivered client comes
        // first.
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        manager.getEntregas(today)
        val delivered = Cliente(nextReply().getJSONArray("data").getJSONObject(0))
        assertEquals("1001", delivered.cliente_id)
        // Only folio 5001 was in the upload, so its two partidas carry today's date and the other
        // document's partida stays empty.
        assertEquals(listOf(today, today), delivered.documentos[0].partidas.map { it.fecha_entrega })
        assertEquals("", delivered.documentos[1].partidas[0].fecha_entrega)
    }

    @Test
    fun aRequestWhileTheServerIsDownReachesTheListenerAsAnError() {
        signIn()
        // With the server stopped the request fails and reaches the error callback with the
        // connection message; single() also checks that only one error came.
        server.stop()
        manager.getCausasNoEntrega()
        waitFor("the error") { errors.isNotEmpty() }
        assertEquals("Revisa tu conexión a Internet", errors.single().errorMessage)
    }
}
