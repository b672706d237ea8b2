/*
 * Drives the delivery detail screen through three flows: accepting items in the warehouse,
 * starting and cancelling a route, and choosing a navigation app. Each test opens home, opens one
 * client's detail and taps its controls. It then checks the dialog texts, the local database rows
 * and the requests the fake server records. rutaIdOf reads the route id straight from the entregas
 * table, so the assertions see what the screen stored rather than what it shows.
 */
package com.bravidor.entregas

import android.widget.Button
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.DetailsEntregaActivity
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.currentEntrega
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DetailsEntregaWarehouseTest : AppTest() {
    /**
     * Returns the ruta_id of the first entregas row for the client, or null when no row matches;
     * the cursor is closed before returning in both cases.
     */
    private fun rutaIdOf(clienteId: String): String? {
        val cursor = Constants.dbManager!!.readableDatabase.rawQuery("SELECT ruta_id FROM entregas WHERE cliente_id = ?", arrayOf(clienteId))
        val rutaId = if (cursor.moveToFirst()) cursor.getString(0) else null
        cursor.close()
        return rutaId
    }

    @Test
    fun warehouseAcceptanceStoresTheItemsAndTurnsToTheCustomerSide() {
        val detail = openDetail(openHome(), "Ferretería El Martillo")
        // Tapping the first item's warehouse checkbox drops the counter from all three items to
        // two, which the acceptance dialog then repeats.
        tap(detail, R.id.checkBoxPartidaAlmacen, 0)
        assertTrue(shownTexts(detail).contains("Partidas a aceptar 2 / 3"))

        tap(detail, R.id.acceptButton)
        assertTrue(dialogTexts().contains("Deseas aceptar la entrega con 2 de 3 partidas disponibles"))
        tapDialogButton("ACEPTAR")

        // The acceptance syncs in the background, so the database is read only after the sync flag
        // clears.
        waitFor("the sync") { !Constants.isSynchronizing }
        val partidas = Constants.dbManager!!.getAllPartidas().filter { it.partida_id in listOf("1", "2", "3") }.sortedBy { it.partida_id }
        // Item 1 was left out, so only items 2 and 3 end both accepted and checked in the
        // warehouse, and only they get confirmacion "1".
        assertEquals(listOf(false, true, true), partidas.map { it.isAceptado && it.checkAlmacen })
        assertEquals(listOf("0", "1", "1"), partidas.map { it.confirmacion })
        assertTrue(shownTexts(detail).contains("Toca aquí para firmar"))
    }

    @Test
    fun theRouteWarnsBeforeAcceptanceStartsWithARouteIdAndCancels() {
        val detail = openDetail(openHome(), "Ferretería El Martillo")
        tap(detail, R.id.rutaButton)
        // Before acceptance the route button refuses with a dialog instead of starting anything.
        assertTrue(dialogTexts().contains("Es necesario aceptar las partidas en almacen para iniciar ruta"))
        tapDialogButton("Aceptar")

        acceptInWarehouse(detail)
        tap(detail, R.id.rutaButton)
        // Starting the route stores a route id for client 1001; an empty string counts as not yet
        // stored, like null.
        waitFor("the route id") { rutaIdOf("1001").let { it != null && it != "" } }
        assertEquals("En ruta", detail.headerView!!.findViewById<Button>(R.id.rutaButton).text.toString())
        val rutaId = rutaIdOf("1001")

        tap(detail, R.id.rutaButton)
        assertTrue(dialogTexts().contains("Estas en ruta"))
        tapDialogButton("Cancelar ruta")
        // The cancel must reach the server with the same route id read before, after which the
        // button returns to its start label.
        waitFor("the cancel") { server.received("/cancel_ruta").any { it["ruta_id"] == rutaId } }
        assertEquals("Iniciar ruta", detail.headerView!!.findViewById<Button>(R.id.rutaButton).text.toString())
    }

    @Test
    fun anotherRunningRouteIsStoppedBeforeThisOneStarts() {
        val main = openHome()
        // Client 1002 is marked as en route and saved before the detail opens, so starting 1001
        // must first offer to stop it.
        val otra: Cliente = com.bravidor.entregas.ModelDB.Items.Usuario.clientes.first { it.cliente_id == "1002" }
        otra.en_ruta = true
        otra.guardar_enruta(main)
        val detail = openDetail(main, "Ferretería El Martillo")
        acceptInWarehouse(detail)
        tap(detail, R.id.rutaButton)
        assertTrue(dialogTexts().contains("Deseas cancelarla para iniciar la ruta con este cliente"))
        tapDialogButton("Aceptar")
        // Confirming stops the other route, leaving none in process for 9001, and the opened
        // delivery becomes the one en route.
        assertEquals(false, Constants.dbManager!!.areRutasInProcess("9001"))
        assertTrue(currentEntrega.en_ruta)
    }

    @Test
    fun theDirectionsSheetStartsTheNavigationOfTheAppPicked() {
        val detail = openDetail(openHome(), "Ferretería El Martillo")
        tap(detail, R.id.directionsImageView)
        assertTrue(dialogTexts().containsAll(listOf("Google Maps", "Waze")))
        val sheet = latestDialog()!!
        textsOwner(sheet, "Google Maps").performClick()
        val navigation = nextStarted(action = android.content.Intent.ACTION_VIEW)
        // The navigation intent carries the delivery's lat and lng as a navigation query and is
        // bound to the maps package.
        assertEquals("google.navigation:q=" + currentEntrega.lat + "," + currentEntrega.lng, navigation.data.toString())
        assertEquals("com.google.android.apps.maps", navigation.`package`)

        tap(detail, R.id.directionsImageView)
        textsOwner(latestDialog()!!, "Waze").performClick()
        // With no such app present, the second choice shows an install message instead of starting
        // navigation.
        waitFor("the missing app") { shownTexts(detail).contains("Por favor instala Waze desde Google Play") }
    }
}
