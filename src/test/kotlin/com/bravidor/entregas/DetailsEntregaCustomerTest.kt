/*
 * Tests of the customer side of the delivery detail screen for the seeded client "Ferretería El
 * Martillo", run against AppTest's server replacement. Most tests open home, tap that client,
 * accept on the warehouse side, and then act as the customer: they check and reject items and
 * whole documents, take a photo of a rejected item, enter the receiver and signature, and give the
 * final ACEPTAR. Results are read back through partida and the DBManager, the texts on screen, and
 * the uploads the server recorded.
 */
package com.bravidor.entregas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.DetailPhotoActivity
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.DetailsEntregaActivity
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.RechazoActivity
import com.bravidor.entregas.Fragments.Entregas.DetailsWithImage.DetailsWithImageActivity
import com.bravidor.entregas.Fragments.Entregas.Entrega.SignEntregaActivity
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.currentEntrega
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DetailsEntregaCustomerTest : AppTest() {
    private fun customerSide(): DetailsEntregaActivity = customerSideController().get()

    /**
     * Accepting in the warehouse first moves the screen to its customer side; the controller is
     * returned for tests that pause and resume the screen.
     */
    private fun customerSideController() = openDetailController(openHome(), "Ferretería El Martillo").also { acceptInWarehouse(it.get()) }

    @Test
    fun checkingAnItemOrAWholeDocumentMarksItReceived() {
        val detail = customerSide()
        reject(detail, 0, "CLIENTE AUSENTE")
        assertEquals(false, partida("1")?.checkCliente)
        // A second tap on the unchecked box checks it back; the test waits because the stored flag
        // is written off the main thread.
        tap(detail, R.id.checkBoxPartidaCliente, 0)
        waitFor("the received item") { partida("1")?.checkCliente == true }

        // The document's box covers items 1 and 2: one rejection with one cause unchecks both.
        tap(detail, R.id.checkBoxDocumentoCliente, 0)
        val rechazo = Robolectric.buildActivity(RechazoActivity::class.java, nextStarted(RechazoActivity::class.java)).setup().get()
        waitFor("the causes") { "PRODUCTO DAÑADO" in shownTexts(rechazo) }
        val list = rechazo.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.causasRecyclerView)
        (0 until list.childCount).map { list.getChildAt(it) }.first { "PRODUCTO DAÑADO" in textsIn(it) }.performClick()
        waitFor("the rejected document") { partida("1")?.checkCliente == false && partida("2")?.checkCliente == false }
        // Tapping the document box again marks both of its items received.
        tap(detail, R.id.checkBoxDocumentoCliente, 0)
        waitFor("the received document") { partida("1")?.checkCliente == true && partida("2")?.checkCliente == true }
    }

    @Test
    fun aRejectionStoresTheServersCauseAndWithoutNetworkShowsTheError() {
        val detail = customerSide()
        // Index 1 is item "2"; the stored cause carries the id the server sent with it, "30".
        reject(detail, 1, "CLIENTE AUSENTE")
        assertEquals("CLIENTE AUSENTE", partida("2")?.causa_noentrega)
        assertEquals("30", partida("2")?.causa_noentrega_id)

        // With the server down, loading the causes fails; either message passes, and the list
        // stays empty.
        server.stop()
        tap(detail, R.id.checkBoxPartidaCliente, 0)
        val rechazo = Robolectric.buildActivity(RechazoActivity::class.java, nextStarted(RechazoActivity::class.java)).setup().get()
        waitFor("the error") { shownTexts(rechazo).any { it.startsWith("Revisa tu conexión") || it.startsWith("Error") } }
        assertEquals(0, rechazo.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.causasRecyclerView).childCount)
    }

    @Test
    fun theCameraPhotoOfARejectedItemIsStoredShownAndOpens() {
        // Granted before the screen opens, so the camera tap goes straight to the chooser intent.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val detail = customerSide()
        reject(detail, 0, "PRODUCTO DAÑADO")
        tap(detail, R.id.cameraImageView)
        val capture = nextStarted(action = Intent.ACTION_CHOOSER)
        assertEquals(Intent.ACTION_CHOOSER, capture.action)
        // Puts a real PNG at detail.pictureImagePath, so the RESULT_OK that follows finds a
        // picture file there; the relative path resolves against the test's working directory.
        File("src/main/res/drawable/icon_truck.png").copyTo(File(detail.pictureImagePath), overwrite = true)
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, Intent())
        waitFor("the stored photo") { partida("1")?.foto.orEmpty() != "" }
        // The row's image must no longer be the icon_no_disponible drawable once the photo is
        // stored.
        waitFor("the photo in the row") { viewsWithId(detail.window.decorView, R.id.partidaPhotoImageView).any { shadowOf((it as ImageView).drawable).createdFromResId != R.drawable.icon_no_disponible } }

        tap(detail, R.id.partidaPhotoImageView)
        val photo = Robolectric.buildActivity(DetailPhotoActivity::class.java, nextStarted(DetailPhotoActivity::class.java)).setup().get()
        assertNotNull((photo.findViewById<ImageView>(R.id.detailImageView).drawable as android.graphics.drawable.BitmapDrawable).bitmap)
    }

    @Test
    fun anItemsArrowOpensItsCodeDescriptionAndImage() {
        // No warehouse acceptance here: the item arrows work on the detail as first opened.
        val detail = openDetail(openHome(), "Ferretería El Martillo")
        tap(detail, R.id.detailArrowView, 1)
        val item = Robolectric.buildActivity(DetailsWithImageActivity::class.java, nextStarted(DetailsWithImageActivity::class.java)).setup().get()
        assertTrue(shownTexts(item).containsAll(listOf("CA-110", "Casco de seguridad")))
        // The item screen shows the icon_no_disponible drawable.
        assertEquals(R.drawable.icon_no_disponible, shadowOf(item.findViewById<ImageView>(R.id.productIV).drawable).createdFromResId)
    }

    @Test
    fun theReceiverIsKeptAndTheSignatureScreenStoresASignature() {
        val detail = customerSide()
        // If findViewById finds no such field, the first shown view with that id gets the text;
        // either way the screen copies it into currentEntrega.nombre_firma.
        detail.findViewById<TextInputEditText>(R.id.receiverEditText)?.setText("Ana Ruiz")
            ?: viewsWithId(detail.window.decorView, R.id.receiverEditText).first().let { (it as TextView).text = "Ana Ruiz" }
        assertEquals("Ana Ruiz", currentEntrega.nombre_firma)

        tap(detail, R.id.firmaTextView)
        val empty = Robolectric.buildActivity(SignEntregaActivity::class.java, nextStarted(SignEntregaActivity::class.java)).setup().get()
        // Accepting an untouched pad stays on the screen and shows the request to sign.
        tap(empty, R.id.acceptSignButton)
        assertTrue(shownTexts(empty).contains("Por favor firma para continuar"))

        sign(detail)
        // The signature and the receiver's name are both stored under the same four keys.
        assertNotNull(Constants.dbManager!!.cargarFirma("9001", "15", "1001", "C1001"))
        assertEquals("Ana Ruiz", Constants.dbManager!!.cargarFirmaNombre("9001", "15", "1001", "C1001"))
    }

    @Test
    fun aceptarSaysWhatIsMissingThenDeliversTheItems() {
        val controller = customerSideController()
        val detail = controller.get()
        // Rejecting one of three items is what makes the final question read "2 de 3".
        reject(detail, 2, "CLIENTE AUSENTE")
        // With no route started, the first check that fails is the route message.
        tap(detail, R.id.acceptButton)
        assertTrue(shownTexts(detail).contains("Es necesario que indicar que estás en ruta con este cliente"))

        tap(detail, R.id.rutaButton)
        waitFor("the route") { currentEntrega.ruta_id != "" }
        tap(detail, R.id.acceptButton)
        waitFor("the name message") { shownTexts(detail).contains("Es necesario indicar quien recibió la entrega") }

        // Route done, the next ACEPTAR asks for the receiver's name, and after that for a
        // signature.
        viewsWithId(detail.window.decorView, R.id.receiverEditText).first().let { (it as TextView).text = "Ana Ruiz" }
        tap(detail, R.id.acceptButton)
        waitFor("the signature message") { shownTexts(detail).contains("Es necesario firmar para aceptar la entrega") }

        sign(detail)
        // Pausing and resuming runs the screen's onResume, as coming back from the signature
        // screen would, before ACEPTAR checks for the signature.
        controller.pause().resume()
        tap(detail, R.id.acceptButton)
        assertTrue(dialogTexts().contains("Deseas aceptar la entrega con 2 de 3 partidas disponibles"))
        tapDialogButton("ACEPTAR")
        waitFor("the delivered footer") { shownTexts(detail).contains("Partidas entregadas 2 / 3") }

        // Items are marked with today's date in dd/MM/yyyy form, the same form fecha_entrega is
        // compared against.
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        val partidas = Constants.dbManager!!.getAllPartidas().filter { it.partida_id in listOf("1", "2", "3") }
        assertTrue(partidas.all { it.isEntregado && it.fecha_entrega == today })
        // The upload happens after the footer updates, so the test waits for the server's record
        // before reading its fields.
        waitFor("the delivery upload") { server.entregas.isNotEmpty() }
        assertEquals("Ana Ruiz", server.entregas[0]["nombre_firma"])
        assertEquals("[{\"almacen_id\":\"3\",\"folio\":\"5001\"}]", server.entregas[0]["json"])
    }
}
