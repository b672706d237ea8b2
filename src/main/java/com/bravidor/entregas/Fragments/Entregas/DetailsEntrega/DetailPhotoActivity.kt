/*
 * Full-screen view of the photo of the current partida. It shows the bitmap held by the shared
 * currentPartida, sets the header title and closes on the back icon.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.currentPartida

class DetailPhotoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_photo)

        findViewById<ImageView>(R.id.backImageView)?.setOnClickListener {
            finish()
        }

        // Taps on the photo are consumed without doing anything
        findViewById<ImageView>(R.id.detailImageView)?.setOnClickListener {

        }

        // When currentPartida is null, the safe call passes null, which leaves the image view
        // empty.
        findViewById<ImageView>(R.id.detailImageView)?.setImageBitmap(currentPartida?.bitmap)

        findViewById<TextView>(R.id.titleNavHeaderTV)?.text = "Foto"

    }//onCreate
}
