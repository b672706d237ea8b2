/*
 * Builds the map's info window for a tapped delivery point from the client held in
 * Constants.clickedClusterItem rather than from the marker passed in, so that shared item must be
 * set before the window is requested. Each field falls back to "No especificado" or "0" when the
 * item, its client or the value is missing.
 */
package com.bravidor.entregas.Fragments.Mapa

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.Constants

class CustomInfoViewAdapter(private val mInflater: LayoutInflater) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker?): View? {

        // A fresh view is inflated with no parent on every call, so nothing carries over from a
        // previously shown window.
        val view: View = mInflater.inflate(R.layout.entrega_layout, null)

        val concat = view.findViewById<TextView>(R.id.customerTV)

        if (concat != null) {
            concat.text = Constants.clickedClusterItem?.cliente?.cliente ?: "No especificado"
        }

        val direccion = view.findViewById<TextView>(R.id.addressTV)

        if (direccion != null) {
            direccion.text = Constants.clickedClusterItem?.cliente?.direccion ?: "No especificado"
        }

        val cargas = view.findViewById<TextView>(R.id.documentTV)

        if (cargas != null) {
            // Shows how many documents the client has; a list of 3 entries gives "3".
            cargas.text = Constants.clickedClusterItem?.cliente?.documentos?.size?.toString() ?: "0"
        }

        val partidas = view.findViewById<TextView>(R.id.partidasTV)

        if (partidas != null) {
            partidas.text = Constants.clickedClusterItem?.cliente?.partidasCount?.toString() ?: "0"
        }

        val lugarEntrega = view.findViewById<TextView>(R.id.entregaValueTV)

        if (lugarEntrega != null) {
            lugarEntrega.text = Constants.clickedClusterItem?.cliente?.lugar_entrega_id ?: "No especificado"
        }

        return view
    }

    override fun getInfoContents(marker: Marker?): View? {

        val view: View = mInflater.inflate(R.layout.entrega_layout, null)

        return view
    }
}
