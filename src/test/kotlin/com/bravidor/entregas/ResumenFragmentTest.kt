/*
 * Checks the summary screen that openHome opens: the driver shown, the tracking status, the QR
 * code and the logout paths. Logout either asks for confirmation and ends the session, or, when
 * data is still waiting to be sent, only offers a sync, which must not end the session.
 */
package com.bravidor.entregas

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.bravidor.entregas.Fragments.Resumen.QRViewerActivity
import com.bravidor.entregas.Utility.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ResumenFragmentTest : AppTest() {
    @Test
    fun theSummaryShowsTheDriverTheTrackingStatusAndTheTokensQr() {
        val main = openHome()
        assertEquals("Juan Pérez", main.findViewById<TextView>(R.id.choferTV).text.toString())
        val status = main.findViewById<TextView>(R.id.gpsServiceTV).text.toString()
        // The status text is passed as the failure message, so a mismatch prints what was on
        // screen.
        assertTrue(status, status.contains("Permisos de ubicación desactivados") && status.contains("Servicio de geolocalización desactivado"))
        // The screen starts the location service even while its status text says tracking is off.
        assertEquals(MyLocationService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component?.className)
        val qr = main.findViewById<ImageView>(R.id.qrImageView)
        // A generated bitmap, rather than the unavailable icon, shows that a QR code was drawn.
        assertTrue(qr.drawable is BitmapDrawable && shadowOf(qr.drawable).createdFromResId != R.drawable.icon_no_disponible)

        qr.performClick()
        // The viewer is built from the intent the click started, so it gets the same extras.
        val viewer = Robolectric.buildActivity(QRViewerActivity::class.java, nextStarted(QRViewerActivity::class.java)).setup().get()
        assertTrue(shownTexts(viewer).contains("Mi código QR"))
        assertTrue(viewer.findViewById<ImageView>(R.id.qrImageView).drawable is BitmapDrawable)
    }

    @Test
    fun logoutWithNothingPendingEndsTheSessionAndWipesTheData() {
        val main = openHome()
        main.findViewById<android.view.View>(R.id.closeSessionLayout).performClick()
        assertTrue(dialogTexts().contains("Deseas cerrar sesión"))
        tapDialogButton("Aceptar")
        waitFor("the closed session") { main.isFinishing }
        assertEquals(1, server.received("/end_session").size)
        assertTrue(Constants.dbManager!!.getAllPartidas().isEmpty())
        // The token is emptied, not removed: a removed key would read as null here.
        assertEquals("", app.getSharedPreferences("Preferences", 0).getString("token", null))
        assertEquals(MyLocationService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component?.className)
    }

    @Test
    fun logoutWithDataPendingOnlyOffersTheSync() {
        val main = openHome()
        savePendingEvent()
        setOnline(false)
        main.findViewById<android.view.View>(R.id.closeSessionLayout).performClick()
        assertTrue(dialogTexts().containsAll(listOf("Tienes información sin sincronizar", "Sincronizar")))
        // There is no cancel button: with data pending, the dialog offers only the sync.
        assertTrue(!dialogTexts().contains("Cancelar"))
        tapDialogButton("Sincronizar")
        // Offline, the sync button only shows a toast and sends nothing.
        assertEquals("No tienes conexión a internet para sincronizar", ShadowToast.getTextOfLatestToast())

        setOnline(true)
        main.findViewById<android.view.View>(R.id.closeSessionLayout).performClick()
        tapDialogButton("Sincronizar")
        waitFor("the sync") { server.received("/set_evento").isNotEmpty() && !Constants.isSynchronizing }
        // A sync started from the logout dialog sends the data but does not end the session.
        assertTrue(server.received("/end_session").isEmpty())
    }
}
