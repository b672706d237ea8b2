/*
 * Shows the current tarea's pin on a Google map and lets the user pick a location by panning.
 * onCreate asks the map fragment for its map asynchronously, and onMapReady later stores the map,
 * centres it on Usuario.tarea's pin and adds a marker. OK copies the camera centre into
 * Usuario.pin_lat and pin_lng, then closes; back closes without writing.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.LogUtility

class TareaMapActivity: BaseActivity(), OnMapReadyCallback {

    // vars
    var myGoogleMap: GoogleMap? = null

    //google map
    override fun onMapReady(googleMap: GoogleMap?) {
        LogUtility.logMessage("Lat: ${Usuario.tarea.lat_pin.toDouble()}, Lng: ${Usuario.tarea.lng_pin.toDouble()}")
        // Stays null until this callback runs, and every use goes through ?., so calls made before
        // then do nothing.
        myGoogleMap = googleMap
        myGoogleMap?.isMyLocationEnabled = true

        // center camera on tarea pin location
        val tareaLatLng = LatLng(Usuario.tarea.lat_pin.toDouble(), Usuario.tarea.lng_pin.toDouble())
        // Zoom 16 on the pin, so pressing OK without panning stores the tarea's own pin
        // coordinates.
        myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(tareaLatLng, 16.0f))

        // setting marker
        val markerOptions = MarkerOptions().position(tareaLatLng).title("Tarea")
        myGoogleMap?.addMarker(markerOptions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tarea_map)

        // load vars, views & listeners
        loadVars()
        loadViews()
        loadListeners()
    }

    // loadVars
    fun loadVars() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment
        // If the fragment is absent or not a SupportMapFragment, the map never loads.
        mapFragment?.getMapAsync(this)
    }

    // loadViews
    fun loadViews() {
        // title
        findViewById<TextView>(R.id.titleNavHeaderTV)?.setText("Ubicación")
    }

    // loadListeners
    fun loadListeners() {
        findViewById<Button>(R.id.okButton)?.setOnClickListener {
            // retrieve latlon from camera center location
            myGoogleMap?.let {
                // If the map isn't ready yet the block is skipped and the old pin values stay,
                // while a null camera target writes 0.0.
                Usuario.pin_lat = it.cameraPosition?.target?.latitude ?: 0.0
                Usuario.pin_lng = it.cameraPosition?.target?.longitude ?: 0.0
            }

            finish()
        }

        findViewById<ImageView>(R.id.backImageView)?.setOnClickListener {
            finish()
        }
    }
}
