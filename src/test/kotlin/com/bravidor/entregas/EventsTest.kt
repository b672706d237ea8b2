/*
 * Covers the events and tasks screens reached from home: reporting an event with a type and a map
 * pin, listing the user's events, and a task's list, detail, photo and map. Each screen is built
 * by Robolectric from the intent the previous one started, taken with nextStarted, so each test
 * follows the real launch chain and its extras. Results are checked against the fake server's
 * recorded requests and against shared state such as CatalogsManager and Usuario.tarea. openTareas
 * is the common entry for the task tests and returns once two task rows are shown.
 */
package com.bravidor.entregas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravidor.entregas.Fragments.Entregas.Events.EventsListActivity
import com.bravidor.entregas.Fragments.Entregas.Events.PinMapActivity
import com.bravidor.entregas.Fragments.Entregas.Events.ReportEventActivity
import com.bravidor.entregas.Fragments.Entregas.Events.TareaDetailActivity
import com.bravidor.entregas.Fragments.Entregas.Events.TareaMapActivity
import com.bravidor.entregas.Fragments.Entregas.Events.TareasActivity
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Managers.CatalogsManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EventsTest : AppTest() {
    /**
     * Returns the RecyclerView's current child views, meaning the rows it has laid out, not every
     * adapter item.
     */
    private fun listRows(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun openTareas(): TareasActivity {
        val main = openHome()
        main.findViewById<android.view.View>(R.id.myTareasView).performClick()
        // The tasks screen is built from the intent the home click started, so it receives the
        // same extras.
        val tareas = Robolectric.buildActivity(TareasActivity::class.java, nextStarted(TareasActivity::class.java)).setup().get()
        waitFor("the tasks") { listRows(tareas, R.id.eventsRecyclerView).size == 2 }
        return tareas
    }

    @Test
    fun reportingAnEventTakesItsTypeAndPinThenStoresAndSendsIt() {
        val main = openHome()
        // The report screen lists its event types from this catalog, so all three must be loaded
        // before it opens.
        waitFor("the event types") { CatalogsManager.tipo_evento_array.size == 3 }
        main.findViewById<android.view.View>(R.id.reportEventView).performClick()
        val report = Robolectric.buildActivity(ReportEventActivity::class.java, nextStarted(ReportEventActivity::class.java)).setup().get()
        waitFor("the types and the map") { "Falla mecánica" in shownTexts(report) && report.myGoogleMap != null }
        // Reporting before a type and a pin are chosen only shows the location prompt and does not
        // finish the screen.
        tap(report, R.id.reportButton)
        assertTrue(shownTexts(report).contains("Selecciona una ubicación del evento"))

        listRows(report, R.id.eventRecyclerView).first { "Falla mecánica" in textsIn(it) }.performClick()
        // Tapping the small map opens the pin map; the pin is taken from the camera target when OK
        // is pressed, here 25.7, -100.35.
        report.myGoogleMap!!.tapMap(LatLng(0.0, 0.0))
        val pin = Robolectric.buildActivity(PinMapActivity::class.java, nextStarted(PinMapActivity::class.java)).setup().get()
        waitFor("the pin map") { pin.myGoogleMap != null }
        pin.myGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(25.7, -100.35), 16f))
        tap(pin, R.id.okButton)
        assertTrue(pin.isFinishing)

        report.findViewById<EditText>(R.id.reportInputText).setText("Unidad detenida")
        tap(report, R.id.reportButton)
        assertTrue(report.isFinishing)
        waitFor("the upload") { server.received("/set_evento").isNotEmpty() }
        val sent = server.received("/set_evento").single()
        // The sent form carries type id 3 for the chosen type, the camera target as the pin and
        // the typed text as observa.
        assertEquals(listOf("3", "25.7", "-100.35", "Unidad detenida"), listOf(sent["tipo_evento_id"], sent["lat_pin"], sent["lng_pin"], sent["observa"]))
    }

    @Test
    fun myEventsListTheServersEventsRefreshAndSayWhenThereAreNone() {
        val main = openHome()
        main.findViewById<android.view.View>(R.id.myEventsView).performClick()
        val eventos = Robolectric.buildActivity(EventsListActivity::class.java, nextStarted(EventsListActivity::class.java)).setup().get()
        waitFor("the empty list") { shownTexts(eventos).contains("No hay eventos registrados el día de hoy. Jala la tabla para refrescar") }

        // An event posted straight to the server, as if made elsewhere, shows in the list only
        // after the pull to refresh.
        post("/set_evento", "token" to app.getSharedPreferences("Preferences", 0).getString("token", "")!!, "s_usuario" to "jperez",
            "tipo_evento_id" to "1", "unix_time" to "1765500000", "observa" to "Calle cerrada")
        val refresh = eventos.findViewById<SwipeRefreshLayout>(R.id.misEventosSwipeRefresh)
        pullToRefresh(refresh)
        waitFor("the event") { listRows(eventos, R.id.eventsRecyclerView).size == 1 }
        val row = textsIn(listRows(eventos, R.id.eventsRecyclerView)[0])
        // The row turns type id 1 into its name and adds a Fecha line; the date text is only
        // checked by its prefix.
        assertTrue(row.toString(), row.containsAll(listOf("Tráfico", "Observaciones: Calle cerrada")) && row.any { it.startsWith("Fecha: ") })
    }

    @Test
    fun myTasksShowTheirStatusAndAFinishedOneSaysSo() {
        val tareas = openTareas()
        // A finished task answers with a dialog instead of opening, while a pending one opens the
        // detail and becomes Usuario.tarea.
        val finished = listRows(tareas, R.id.eventsRecyclerView).first { "Estatus: Finalizada" in textsIn(it) }
        finished.performClick()
        assertTrue(dialogTexts().contains("La tarea ya fué finalizada"))
        val pending = listRows(tareas, R.id.eventsRecyclerView).first { "Estatus: Pendiente" in textsIn(it) }
        // The pending status has its own text color, compared as a packed ARGB int.
        assertEquals(0xFFEF6C00.toInt(), pending.findViewById<android.widget.TextView>(R.id.statusTV).currentTextColor)
        pending.performClick()
        nextStarted(TareaDetailActivity::class.java)
        assertEquals("501", Usuario.tarea.evento_id)
    }

    @Test
    fun aTasksDetailTakesAPhotoAndAnObservationToFinishIt() {
        // The camera and storage permissions are granted first, so the photo button goes straight
        // to the chooser.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val tareas = openTareas()
        listRows(tareas, R.id.eventsRecyclerView).first { "Estatus: Pendiente" in textsIn(it) }.performClick()
        val controller = Robolectric.buildActivity(TareaDetailActivity::class.java, nextStarted(TareaDetailActivity::class.java)).setup()
        var detail = controller.get()
        waitFor("the task's map") { detail.myGoogleMap?.markers?.size == 1 }
        assertTrue(shownTexts(detail).containsAll(listOf("Revisión de unidad", "Observaciones: Revisar la presión de las llantas")))

        // Finishing without an observation is refused with a dialog, which is dismissed before the
        // photo step.
        tap(detail, R.id.finEeventoButton)
        assertTrue(dialogTexts().contains("Es necesario escribir una observación"))
        latestDialog()!!.dismiss()

        tap(detail, R.id.photoTareaButton)
        val capture = nextStarted(action = Intent.ACTION_CHOOSER)
        // The image is written to the path the activity chose before the recreate, so the result
        // handler of the rebuilt screen finds a file there.
        File("src/main/res/drawable/icon_truck.png").copyTo(File(detail.pictureImagePath), overwrite = true)
        // The system rebuilds the screen while the camera is open.
        detail = controller.recreate().get()
        // The result is delivered to the new instance, and the photo counts as shown once it is
        // decoded into a BitmapDrawable.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, Intent())
        waitFor("the photo") { detail.findViewById<ImageView>(R.id.photoTareaIV).drawable is BitmapDrawable }

        detail.findViewById<EditText>(R.id.observaTV).setText("Llantas revisadas")
        tap(detail, R.id.finEeventoButton)
        waitFor("the server's answer") { dialogTexts().contains("Tarea finalizada") }
        // Exactly one finish request is expected: it is for task 501 and has a non-empty photo
        // field.
        val sent = server.received("/set_fin_evento").single()
        assertEquals("501", sent["evento_id"])
        assertTrue(sent["foto"]!!.isNotEmpty())
        tapDialogButton("Aceptar")
        assertTrue(detail.isFinishing)
        // Closing the confirm finishes the detail and fetches the tasks again, seen as a second
        // "/get_evento" request.
        waitFor("the refreshed tasks") { server.received("/get_evento").size >= 2 }
    }

    @Test
    fun aTasksMapOpensAtItsPin() {
        val tareas = openTareas()
        listRows(tareas, R.id.eventsRecyclerView).first { "Estatus: Pendiente" in textsIn(it) }.performClick()
        val detail = Robolectric.buildActivity(TareaDetailActivity::class.java, nextStarted(TareaDetailActivity::class.java)).setup().get()
        waitFor("the task's map") { detail.myGoogleMap != null }
        detail.myGoogleMap!!.tapMap(LatLng(0.0, 0.0))
        val map = Robolectric.buildActivity(TareaMapActivity::class.java, nextStarted(TareaMapActivity::class.java)).setup().get()
        waitFor("the map") { map.myGoogleMap != null }
        // The map opens centered on the task's pin and shows it as its only marker.
        assertEquals(LatLng(25.69, -100.31), map.myGoogleMap!!.cameraPosition.target)
        assertEquals(LatLng(25.69, -100.31), map.myGoogleMap!!.markers.single().position)
    }
}
