/*
 * Shows the detail of the product held in currentPartida: its key, description and image, with a
 * back arrow that closes the screen. The image loads through Glide when imagen is non-empty, and a
 * fixed placeholder drawable is shown otherwise. Broadcast receivers from BaseActivity are
 * registered on each resume and unregistered on each stop.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsWithImage

import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.currentPartida
import kotlinx.android.synthetic.main.activity_details_with_image.*

class DetailsWithImageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_with_image)

        this.titleNavHeaderTV.text = "DETALLE"

        backImageView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Read once into a local so the null check and the field reads below see the same object;
        // when it is null the views keep their layout defaults.
        val partida = currentPartida
        if (partida != null) {
            this.idProductTV.text = partida.clave
            this.descriptionValueTV.text = partida.descripcion
            if (partida.imagen.isEmpty()) {
                this.productIV.setImageResource(R.drawable.icon_no_disponible)
            } else {
                Glide.with(this).load(partida.imagen).into(this.productIV)
            }
        }

        registerForKillActivityReceiverNotification()
    }

    override fun onResume() {
        super.onResume()
        registerBroadcastReceiversNotification()
    }

    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiversNotification()
    }

}
