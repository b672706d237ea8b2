/*
 * Full-screen viewer for the signed-in user's QR code: onCreate sets the layout, then loadViews
 * sets the header title and encodes the stored token preference into a square bitmap, and
 * loadlisteners wires the back arrow to close the screen.
 */
package com.bravidor.entregas.Fragments.Resumen

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.PrefsEnum

class QRViewerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_q_r_viewer)
        loadViews()
        loadlisteners()
    }

    fun loadViews(){
        val backImageView = findViewById<TextView>(R.id.titleNavHeaderTV)
        backImageView?.text = "Mi código QR"

        try{
            val encoder = BarcodeEncoder()
            val wm = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            // If the window service can't be obtained, the method returns here and the image stays
            // empty with no message.
            if(wm == null) return
            val displayMetrics = DisplayMetrics()
            // The QR side is 90% of the display width, so a 1080-pixel-wide screen gives a
            // 972-pixel square.
            wm.defaultDisplay.getMetrics(displayMetrics)
            // QR code takes 90% of the screen width
            val size = (displayMetrics.widthPixels.toFloat()*0.9).toInt()

            val qrCode = Usuario.getValue(this, PrefsEnum.token)
            val bitmap = encoder.encodeBitmap(
                qrCode,
                BarcodeFormat.QR_CODE,
                size,
                size
            )
            findViewById<ImageView>(R.id.qrImageView)?.setImageBitmap(bitmap)
        }catch(e:Exception){
            // Encoding or lookup failures go to a snack bar instead of ending the screen.
            showSnackBarMessage("Error: $e")
        }
    }

    fun loadlisteners(){
        findViewById<ImageView>(R.id.backImageView)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
