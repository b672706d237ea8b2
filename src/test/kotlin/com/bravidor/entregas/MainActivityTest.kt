/*
 * Checks the home screen's date picker and its filter. Picking one of the server's dates reloads
 * that date's deliveries and relabels the header, and each filter then narrows the rows.
 * "Pendientes" leaves no rows for that date and shows the empty message, while "Entregadas" keeps
 * its single delivered one.
 */
package com.bravidor.entregas

import android.widget.TextView
import com.bravidor.entregas.ModelDB.Managers.CatalogsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun pickingADateReloadsItsDeliveriesAndPickingAFilterFiltersThem() {
        val main = openHome()
        // The picker offers the dates held in CatalogsManager, so the wanted date is awaited there
        // before the picker opens.
        waitFor("the server's dates") { CatalogsManager.fechas_entrega_array.any { it.fecha_entrega == "10/12/2026" } }
        tap(main, R.id.titleNavHeaderTV)
        textsOwner(latestDialog()!!, "10 diciembre 2026").performClick()
        waitFor("the deliveries of the date") { rows(main).size == 1 && "Taller Mecánico Lupita" in textsIn(rows(main)[0]) }
        assertEquals("10 diciembre 2026", main.findViewById<TextView>(R.id.titleNavHeaderTV).text.toString())

        tap(main, R.id.filtroTV)
        textsOwner(latestDialog()!!, "Pendientes").performClick()
        // An empty filter result shows a message instead of rows, and the filter label still
        // changes.
        waitFor("the empty filter") { rows(main).isEmpty() && shownTexts(main).contains("Sin resultados, intenta otro filtro") }
        assertEquals("Pendientes", main.findViewById<TextView>(R.id.filtroTV).text.toString())

        tap(main, R.id.filtroTV)
        textsOwner(latestDialog()!!, "Entregadas").performClick()
        waitFor("the delivered ones") { rows(main).size == 1 }
        assertTrue("Taller Mecánico Lupita" in textsIn(rows(main)[0]))
    }
}
