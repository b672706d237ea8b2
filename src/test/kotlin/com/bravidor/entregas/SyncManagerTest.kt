/*
 * Follows work done in the delivery screens through the sync to the replacement server. Each test
 * does its work online or offline, then brings the connection back and starts a sync, either with
 * a connectivity broadcast or by calling syncPartidas. It waits until the server has the data and
 * Constants.isSynchronizing is false, then checks what the server received and whether the
 * database still holds pending data. Other tests cover the server dropping the token or the route
 * during a sync, a reply missing its fields, and the sync notice on screen.
 */
package com.bravidor.entregas

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bravidor.entregas.Database.DBManager
import com.bravidor.entregas.SyncManager.SyncManager
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.DataToSync
import com.bravidor.entregas.Utility.currentEntrega
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SyncManagerTest : AppTest() {
    @Test
    fun warehouseAcceptanceAndDeliveryReachTheServerAndAreMarkedSynced() {
        // The camera and storage permissions let the photo step below start the capture chooser.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = openDetailController(openHome(), "Ferretería El Martillo")
        val detail = controller.get()
        // After the checkbox at index 1 is tapped, only partida 2 is reported incomplete, and
        // every such report carries a date.
        tap(detail, R.id.checkBoxPartidaAlmacen, 1)
        acceptInWarehouse(detail)
        assertEquals(setOf("2"), server.received("/set_marcado_incompleto").map { it["partida_id"] }.toSet())
        assertTrue(server.received("/set_marcado_incompleto").all { it["fecha"].orEmpty() != "" })
        assertEquals(setOf("1001"), server.received("/set_marcado_completo").map { it["cliente_id"] }.toSet())

        reject(detail, 0, "PRODUCTO DAÑADO")
        tap(detail, R.id.cameraImageView)
        val capture = nextStarted(action = Intent.ACTION_CHOOSER)
        // Copies an image file to the path the screen reads the picture from, then returns
        // RESULT_OK as the camera would.
        File("src/main/res/drawable/icon_truck.png").copyTo(File(detail.pictureImagePath), overwrite = true)
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, Intent())
        waitFor("the photo") { partida("1")?.foto.orEmpty() != "" }
        currentEntrega.en_ruta = true
        // The delivery is marked en route and saved before the receiver name and signature are
        // entered.
        currentEntrega.guardar_enruta(detail)
        viewsWithId(detail.window.decorView, R.id.receiverEditText).first().let { (it as android.widget.TextView).text = "Ana Ruiz" }
        sign(detail)
        controller.pause().resume()
        tap(detail, R.id.acceptButton)
        tapDialogButton("ACEPTAR")
        waitFor("the delivery upload") { server.entregas.isNotEmpty() && !Constants.isSynchronizing }

        val noEntrega = server.received("/set_no_entrega").single()
        assertEquals("1", noEntrega["partida_id"])
        // The cause chosen by its text is sent as its catalog id, 31 here, together with the photo
        // taken above.
        assertEquals("31", noEntrega["causa_noentrega_id"])
        assertTrue(noEntrega["foto"]!!.isNotEmpty())
        // unixtime_entregado is checked against today's date in dd/MM/yyyy form.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(Date()), noEntrega["unixtime_entregado"])
        assertEquals(1, server.received("/set_ruta").size)
        assertTrue(server.entregas.single()["firma"]!!.isNotEmpty())
        // Once everything is synced, nothing stays pending in the database.
        assertFalse(Constants.dbManager!!.hasPendingData())
    }

    @Test
    fun workDoneOfflineSurvivesARefreshAndIsSentWhenTheConnectionReturns() {
        val main = openHome()
        val detail = openDetail(main, "Ferretería El Martillo")
        setOnline(false)
        tap(detail, R.id.checkBoxPartidaAlmacen, 0)
        acceptInWarehouse(detail)
        // Offline, the warehouse acceptance is kept locally and nothing reaches the server.
        assertTrue(server.received("/set_marcado_incompleto").isEmpty())

        setOnline(true)
        pullToRefresh(main.findViewById(R.id.swipeRefreshLayout))
        // The refresh is the second listing request, and the list then shows two rows.
        waitFor("the refreshed list") { server.received("/get_entregas_full").size == 2 && rows(main).size == 2 }
        // The refresh does not drop the work saved offline.
        assertTrue(Constants.dbManager!!.hasPendingData())
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the sync") { server.received("/set_marcado_completo").isNotEmpty() && !Constants.isSynchronizing }
        // This time the checkbox at index 0 was tapped, so partida 1 is the one reported
        // incomplete.
        assertEquals(setOf("1"), server.received("/set_marcado_incompleto").map { it["partida_id"] }.toSet())
    }

    /**
     * Reads the stored token, giving an empty string when none is stored.
     */
    private fun token() = app.getSharedPreferences("Preferences", 0).getString("token", "")!!

    @Test
    fun anEventSavedOfflineIsSentOnceTheConnectionReturns() {
        openHome()
        // The test waits for the three event types before going offline.
        waitFor("the event types") { com.bravidor.entregas.ModelDB.Managers.CatalogsManager.tipo_evento_array.size == 3 }
        setOnline(false)
        Usuario.currentLat = 25.68
        Usuario.currentLng = -100.31
        val report = Robolectric.buildActivity(com.bravidor.entregas.Fragments.Entregas.Events.ReportEventActivity::class.java).setup().get()
        waitFor("the types") { "Accidente" in shownTexts(report) }
        report.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.eventRecyclerView).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { "Accidente" in textsIn(it) }.performClick()
        }
        report.findViewById<android.widget.EditText>(R.id.reportInputText).setText("Choque en el cruce")
        tap(report, R.id.reportButton)
        // Sending the report offline closes the screen and keeps the event as pending data.
        assertTrue(report.isFinishing)
        assertTrue(Constants.dbManager!!.hasPendingData())
        assertTrue(server.received("/set_evento").isEmpty())

        setOnline(true)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the event upload") { server.received("/set_evento").isNotEmpty() && !Constants.isSynchronizing }
        // observa carries the text typed into the report.
        assertEquals("Choque en el cruce", server.received("/set_evento").single()["observa"])
        assertFalse(Constants.dbManager!!.hasPendingData())
    }

    @Test
    fun theServersInvalidTokenDuringASyncLogsTheDriverOut() {
        val main = openHome()
        val detail = openDetail(main, "Ferretería El Martillo")
        setOnline(false)
        acceptInWarehouse(detail)
        // Ending the session directly on the server makes the stored token invalid before the sync
        // uses it.
        post("/end_session", "token" to token(), "s_usuario" to "jperez")
        setOnline(true)
        SyncManager().syncPartidas(main)
        waitFor("the logout") { main.isFinishing }
        // The invalid token logs the driver out: the screen finishes, the token is emptied and the
        // sync flag is cleared.
        assertEquals("", token())
        assertFalse(Constants.isSynchronizing)
    }

    @Test
    fun aRouteTheServerNoLongerKnowsIsAskedForAgain() {
        val controller = openDetailController(openHome(), "Ferretería El Martillo")
        val detail = controller.get()
        acceptInWarehouse(detail)
        tap(detail, R.id.rutaButton)
        waitFor("the route") { currentEntrega.ruta_id != "" }
        val firstRoute = currentEntrega.ruta_id
        setOnline(false)
        viewsWithId(detail.window.decorView, R.id.receiverEditText).first().let { (it as android.widget.TextView).text = "Ana Ruiz" }
        sign(detail)
        controller.pause().resume()
        tap(detail, R.id.acceptButton)
        tapDialogButton("ACEPTAR")
        // Cancelling the route on the server leaves the offline delivery with a route id the
        // server no longer knows.
        post("/cancel_ruta", "token" to token(), "s_usuario" to "jperez", "ruta_id" to firstRoute, "fecha" to "0")

        setOnline(true)
        SyncManager().syncPartidas(detail)
        waitFor("the delivery upload") { server.entregas.isNotEmpty() && !Constants.isSynchronizing }
        // The first upload still uses the old route. A second set_ruta then gets a new id, and the
        // delivery the server keeps has that new id.
        assertEquals(listOf(firstRoute), server.received("/set_entrega").take(1).map { it["ruta_id"] })
        assertEquals(2, server.received("/set_ruta").size)
        assertTrue(server.entregas.single()["ruta_id"] != firstRoute)
        assertFalse(Constants.dbManager!!.hasPendingData())
    }

    @Test
    fun aReplyWithoutItsMessageOrDataEndsTheSync() {
        signIn()
        // The flag is set by hand, as a running sync would have it, and context is assigned
        // directly because no screen starts this sync.
        Constants.isSynchronizing = true
        val sync = SyncManager()
        sync.context = app
        sync.rutaNeedsToGetRuta_ID(SyncManager.Process_To_Get_RutaID("44", "9001", "1001", "", "1765500000", "Ana Ruiz", "9001"), DataToSync.Ruta_ID, hashMapOf())
        // The route request is answered with a success code but no message or data; the sync must
        // end and clear the flag.
        sync.networkManagerDidFinish(JSONObject().put("code", "0001"), sync.networkManager!!)
        assertFalse(Constants.isSynchronizing)
    }

    @Test
    fun theScreenShowsARunningSyncUntilItEnds() {
        val detail = openDetail(openHome(), "Ferretería El Martillo")
        setOnline(false)
        acceptInWarehouse(detail)
        setOnline(true)
        val seen = mutableListOf<Pair<String, Boolean>>()
        val filter = IntentFilter(Constants.kBroadcastStartSyncNotification)
        filter.addAction(Constants.kBroadcastEndSyncNotification)
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Records each broadcast together with whether the screen shows the sync notice at
                // that moment.
                seen.add(intent.action!! to shownTexts(detail).contains("Sincronizando..."))
            }
        }, filter)
        SyncManager().syncPartidas(detail)
        waitFor("the end of the sync") { !Constants.isSynchronizing && seen.size >= 2 }
        // The notice is showing when the start broadcast arrives and is gone by the end broadcast.
        assertEquals(Constants.kBroadcastStartSyncNotification to true, seen.first())
        assertEquals(Constants.kBroadcastEndSyncNotification to false, seen.last())
    }
}
