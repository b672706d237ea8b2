/*
 * Processes a photo as an AsyncTask. doInBackground resizes the bitmap through the activity,
 * compresses it to PNG, Base64-encodes it and stores the string for the current partida.
 * onPostExecute then dismisses the progress dialog and reports success or failure. On success it
 * attaches the bitmap to the partida and broadcasts a refresh of the documents list. The two
 * phases share data only through the base64String and newBitmap fields, not through the task
 * result.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Base64

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.currentPartida

import java.io.ByteArrayOutputStream

/**
 * Resizes and encodes a photo off the main thread, then reports the outcome on it. The resized
 * bitmap is kept in newBitmap until onPostExecute hands it to the partida.
 */
class ProcessPhotoTask(
    private val activity: DetailsEntregaActivity,
    private val bitmap: Bitmap,
    private val progressDialog: ProgressDialog
) : AsyncTask<String, String, String>() {
    var base64String: String? = null
    private var newBitmap: Bitmap? = null

    override fun doInBackground(vararg voids: String): String {
        LogUtility.logMessage("Start resize bitmap")
        newBitmap = activity.resizeBitMap(bitmap)
        LogUtility.logMessage("End resize bitmap")
        val byteArrayOutputStream = ByteArrayOutputStream()
        // If resizeBitMap yields null, compression is skipped and the byte array stays empty. The
        // encoded string then becomes "", which blocks the save below and leads to an error
        // message.
        newBitmap?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        LogUtility.logMessage("Start encoding to base64")
        // NO_PADDING drops trailing '=' characters, so the stored string length need not be a
        // multiple of 4.
        base64String = Base64.encodeToString(byteArray, Base64.NO_PADDING)
        LogUtility.logMessage("End encoding to base64")
        if (base64String != null && base64String != "" && currentPartida != null)
            Constants.dbManager?.guardarPhoto(currentPartida!!.partida_id, currentPartida!!.asignacion_documentos_id, base64String!!)
        // The returned value carries nothing, because onPostExecute reads the fields instead.
        return ""
    }

    override fun onPostExecute(s: String) {
        super.onPostExecute(s)
        progressDialog.dismiss()
        activity.runOnUiThread {
            if (base64String != null) {
                if (base64String != "") {
                    activity.showSnackBarMessage("Foto procesada exitosamente")
                    if (newBitmap != null) {
                        currentPartida?.bitmap = newBitmap
                        val result = Intent(Constants.kUpdateDocumentosPartidasRecyclerView)
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(result)
                    } else {
                        activity.showSnackBarMessage("Error al procesar imagen, intenta de nuevo")
                    }
                } else {
                    activity.showSnackBarMessage("Error al procesar foto, intenta de nuevo")
                }
            } else {
                activity.showSnackBarMessage("Error al procesar foto, intenta nuevamente")
            }
        }
    }
}
