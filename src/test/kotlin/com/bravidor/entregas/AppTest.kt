package com.bravidor.entregas

import android.os.Looper
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Managers.CatalogsManager
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.currentEntrega
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webservice.WebServiceReplacement

/**
 * Runs the app against the web-service replacement, started once for the run: the WS enum keeps
 * the address it reads first. Every test starts from the seed data and a clean app state.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server: WebServiceReplacement get() = sharedServer

    @Before
    fun resetApp() {
        server.reset()
        Constants.kURLBase = server.baseUrl
        Constants.kURLReportEvent = server.reportEventUrl
        Constants.kURLTracking = server.trackingUrl
        Constants.sharedPreferences = null
        Constants.dbManager = null
        Constants.isSynchronizing = false
        Usuario.clear()
        Usuario.appState = "closed"
        Usuario.pin_lat = 0.0
        Usuario.pin_lng = 0.0
        Usuario.currentLat = 0.0
        Usuario.currentLng = 0.0
        CatalogsManager.tipo_evento_array.clear()
        CatalogsManager.fechas_entrega_array.clear()
        CatalogsManager.entregas_filter_array.clear()
        currentEntrega = Cliente()
    }

    @After
    fun idleBackground() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds: replies come on Volley's threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    companion object {
        private val sharedServer: WebServiceReplacement by lazy { WebServiceReplacement().start() }
    }
}
