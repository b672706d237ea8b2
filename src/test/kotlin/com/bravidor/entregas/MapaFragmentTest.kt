/*
 * Tests the map page of home: one marker per client plus the warehouse, a redraw when the date
 * changes, the info window that opens a detail, and the route polyline. mapOf waits until the
 * fragment holds its GoogleMap and returns it. The route test posts the same distances request
 * again and feeds the reply, with broken entries added, to networkManagerDidFinish to check that
 * those entries are skipped.
 */
package com.bravidor.entregas

import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.DetailsEntregaActivity
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Utility.currentEntrega
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MapaFragmentTest : AppTest() {
    private fun mapOf(main: MainActivity): GoogleMap {
        waitFor("the map") { main.homeViewAdapter?.mapaFragment?.myGoogleMap != null }
        return main.homeViewAdapter!!.mapaFragment!!.myGoogleMap!!
    }

    @Test
    fun theMapShowsTheWarehouseAndOnePinPerClientAndRedrawsOnReload() {
        val main = openHome()
        val map = mapOf(main)
        // Markers are compared as a set of titles, so their order does not matter.
        waitFor("the pins") { map.markers.map { it.title }.toSet() == setOf("Almacen", "Ferretería El Martillo", "Constructora Cumbres") }
        assertEquals(LatLng(25.6866, -100.3161), map.markers.first { it.title == "Almacen" }.position)

        tap(main, R.id.titleNavHeaderTV)
        waitFor("the dates") { "10 diciembre 2026" in dialogTexts() }
        textsOwner(latestDialog()!!, "10 diciembre 2026").performClick()
        // After the date is picked, the same map holds only the warehouse and that date's single
        // client.
        waitFor("the pins of the date") { map.markers.map { it.title }.toSet() == setOf("Almacen", "Taller Mecánico Lupita") }
    }

    @Test
    fun tappingAPinShowsItsInfoWindowWhoseTapOpensTheDetail() {
        val main = openHome()
        val map = mapOf(main)
        waitFor("the pins") { map.markers.any { it.title == "Ferretería El Martillo" } }
        map.tapMarker(map.markers.first { it.title == "Ferretería El Martillo" })
        val window = textsIn(map.infoWindow!!)
        assertTrue(window.toString(), window.containsAll(listOf("Ferretería El Martillo", "Av. Juárez 120, Monterrey", "2", "3", "9001")))
        map.tapInfoWindow()
        nextStarted(DetailsEntregaActivity::class.java)
        // Tapping the window sets currentEntrega to the pin's client before the detail starts.
        assertEquals("1001", currentEntrega.cliente_id)
    }

    @Test
    fun theRouteThroughTheClientsIsDrawnAsAPolyline() {
        val main = openHome()
        val map = mapOf(main)
        waitFor("the route") { map.polylines.isNotEmpty() }
        // The json of the last distances request lists the route's stops; id_origen "3" must be
        // among them.
        val coords = server.received("/get_distancias").last()["json"]!!
        assertTrue(coords, coords.contains("\"id_origen\":\"3\""))
        val points = map.polylines.last().points
        // The drawn route has 8 points and starts at the warehouse position.
        assertEquals(8, points.size)
        assertEquals(LatLng(25.6866, -100.3161), points.first())

        // Entries missing a level are passed over; the others are still drawn.
        val reply = post("/get_distancias", "token" to app.getSharedPreferences("Preferences", 0).getString("token", "")!!, "s_usuario" to "jperez", "json" to coords)
        // Appends an empty entry and one whose routes array holds only an empty object, so neither
        // has the levels a route needs.
        reply.getJSONArray("data").put(JSONObject()).put(JSONObject().put("ruta", JSONObject().put("routes", JSONArray().put(JSONObject()))))
        main.homeViewAdapter!!.mapaFragment!!.networkManagerDidFinish(reply, NetworkManager(app))
        waitFor("the route again") { map.polylines.size == 2 }
        // The new polyline equals the first one, so the broken entries added no points.
        assertEquals(points, map.polylines.last().points)
    }
}
