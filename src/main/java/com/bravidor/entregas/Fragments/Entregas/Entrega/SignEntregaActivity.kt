/*
 * Takes a signature from signature_pad and stores its bitmap on currentEntrega. An AsyncTask then
 * runs it through resizeBitMap, compresses it as PNG, encodes it as Base64 and passes the text to
 * currentEntrega.guardarFirma. A progress dialog that cannot be dismissed blocks the screen while
 * this runs. onPostExecute then shows a snackbar message or finishes with RESULT_OK. The signature
 * is saved only if the shared objects currentEntrega and currentPartida are set when the task
 * runs.
 */
package com.bravidor.entregas.Fragments.Entregas.Entrega

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.util.Base64
import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.currentEntrega
import com.bravidor.entregas.Utility.currentPartida
import kotlinx.android.synthetic.main.activity_sign_entrega.*
import java.io.ByteArrayOutputStream

class SignEntregaActivity : BaseActivity() {

    //Process photo task
    var task: AsyncTask<String, String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_entrega)

        titleNavHeaderTV.text = "Firmar"
        backImageView.setOnClickListener {
            finish()
        }

        acceptSignButton.setOnClickListener {
            // An untouched or cleared pad is turned away here, so an empty signature does not
            // reach processPhoto.
            if (signature_pad!!.isEmpty) {
                showSnackBarMessage("Por favor firma para continuar")
            } else {
                // The raw bitmap is kept on currentEntrega, and the !! throws if no delivery is
                // selected.
                currentEntrega!!.bitmap = signature_pad!!.signatureBitmap
                LogUtility.logMessage("Iniciar guardado de firma")
                processPhoto(signature_pad!!.signatureBitmap)
            }
        }

        clearSignButton.setOnClickListener {
            signature_pad.clear()
        }


        //Registrar para receivers
        registerForKillActivityReceiverNotification()
    }

    override fun onResume() {
        super.onResume()
        // Registration on every resume is paired with removal in onStop, so the receivers stay
        // tied to the time the screen is shown.
        registerBroadcastReceiversNotification()
    }


    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiversNotification()
    }

    fun processPhoto(picture: Bitmap) {

        val dialog = ProgressDialog(this)
        // The dialog cannot be cancelled, so the user cannot close it with back and tap accept
        // again while the task runs.
        dialog.setCancelable(false)
        dialog.setMessage("Procesando foto, por favor espera unos segundos...")
        dialog.show()

        // doInBackground writes this value and onPostExecute reads it; RESULT_OK is sent only when
        // it is non-null.
        var scaledPhoto: Bitmap? = null

        this.task = object : AsyncTask<String, String, String>() {

            var base64String: String? = null

            override fun doInBackground(vararg uri: String): String {

                LogUtility.logMessage("Start resize bitmap")
                scaledPhoto = resizeBitMap(picture)
                LogUtility.logMessage("End resize bitmap")

                //Get bytearray para guardar en base de datos
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 100 is ignored, and a null scaledPhoto
                // leaves the stream empty.
                scaledPhoto?.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val byteArray = stream.toByteArray()

                LogUtility.logMessage("Start encoding to base64")
                // NO_PADDING drops the trailing '=' characters, so 4 bytes give 6 characters
                // instead of 8. Default line wrapping still puts a newline every 76 characters.
                base64String = Base64.encodeToString(byteArray, Base64.NO_PADDING)
                LogUtility.logMessage("End encoding to base64")

                // The save runs off the main thread, and only when encoding produced text and both
                // shared delivery objects are set.
                if (base64String != null && base64String != "" && currentPartida != null && currentEntrega != null) {
                    currentEntrega!!.guardarFirma(base64String!!)
                }

                return ""
            }

            override fun onPostExecute(s: String) {
                super.onPostExecute(s)
                dialog.dismiss()

                runOnUiThread {
                    // The null, empty and missing-bitmap cases each show their own message and
                    // keep the activity open, so the user can sign and accept again.
                    if (base64String != null) {
                        if (base64String != "") {
                            showSnackBarMessage("Foto procesada exitosamente")
                            if (scaledPhoto != null) {
                                val result = Intent()
                                this@SignEntregaActivity.setResult(Activity.RESULT_OK, result)
                                finish()
                            } else {
                                showSnackBarMessage("Error al procesar imagen, intenta de nuevo")
                            }
                        } else {
                            showSnackBarMessage("Error al procesar foto, intenta de nuevo")
                        }
                    } else {
                        showSnackBarMessage("Error al procesar foto, intenta nuevamente")
                    }
                }
            }
        }.execute()
    }
}
