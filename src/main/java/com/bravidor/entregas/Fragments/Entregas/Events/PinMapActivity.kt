/*
 * Lets the user choose an event location by panning a map instead of tapping it. The map opens on
 * Usuario's current coordinates at zoom 16. Pressing OK copies the camera's centre into
 * Usuario.pin_lat and pin_lng, then closes the screen. The pin goes back to the caller only
 * through those shared Usuario fields.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.R

class PinMapActivity: BaseActivity(), OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs. Pressing OK before then closes the screen without saving a
     * pin.
     */
    var myGoogleMap: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_map)
        loadVars()
        loadViews()
        loadListeners()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        myGoogleMap = googleMap
        myGoogleMap?.isMyLocationEnabled = true
        val sydney = LatLng(Usuario.currentLat,Usuario.currentLng)
        myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney,16.0f))
    }


    fun loadVars(){
        // The as? cast gives null when the layout has no SupportMapFragment with this id, and then
        // onMapReady is never called.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    fun loadViews(){
        findViewById<TextView>(R.id.titleNavHeaderTV)?.text = "Ubicación"
    }

    fun loadListeners(){
        findViewById<Button>(R.id.okButton)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The pin is placed at the center of the visible map
                myGoogleMap?.run {
                    val currentCenter = cameraPosition.target
                    // A missing target falls back to 0.0, which the report screen treats as no pin
                    // chosen.
                    Usuario.pin_lat = currentCenter?.latitude ?: 0.0
                    Usuario.pin_lng = currentCenter?.longitude ?: 0.0
                }
                finish()
            }
        })

        findViewById<ImageView>(R.id.backImageView)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
