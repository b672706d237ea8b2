/*
 * Builds and stores an event report. The user picks an event type, may move a pin on a map, and
 * types an observation. EventAdapter shows the catalog's event types, and its listener keeps the
 * tapped type in myEvento. The map starts at the current location with one marker. Tapping the map
 * opens PinMapActivity, and onResume moves the camera and marker to the pin it leaves in Usuario.
 * The report button validates the input, saves an Evento through DBManager and starts a sync
 * unless one is already running.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.Database.DBManager
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Managers.CatalogsManager
import com.bravidor.entregas.R
import com.bravidor.entregas.SyncManager.SyncManager
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.PrefsEnum

import java.util.ArrayList

class ReportEventActivity: BaseActivity(), OnMapReadyCallback {

    var dataSource: ArrayList<Evento> = ArrayList()
    var adapter: EventAdapter? = null
    var marker: Marker? = null
    var markerOptions: MarkerOptions? = null
    var myGoogleMap: GoogleMap? = null
    /**
     * Null until a list row is tapped, and while it is null the report button only shows an error
     * message.
     */
    var myEvento: Evento? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_event)
        loadVars()
        loadViews()
        loadListeners()
    }

    fun loadVars(){
        dataSource  = CatalogsManager.tipo_evento_array
    }

    fun loadViews(){
        adapter = EventAdapter(this, dataSource)
        findViewById<RecyclerView>(R.id.eventRecyclerView)?.adapter = adapter

        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        manager.isAutoMeasureEnabled = false
        findViewById<RecyclerView>(R.id.eventRecyclerView)?.layoutManager = manager
        findViewById<RecyclerView>(R.id.eventRecyclerView)?.setHasFixedSize(true)

        adapter?.listener = object: EventLisner{
            override fun eventClicked(evento: Evento) {
                myEvento = evento
                // Rebinds every row after the selection changes.
                adapter?.notifyDataSetChanged()
            }
        }

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    fun loadListeners(){
        findViewById<TextView>(R.id.titleNavHeaderTV)?.text = "Reportar evento"

        findViewById<ImageView>(R.id.backImageView)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<Button>(R.id.reportButton)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The checks run in order and a later failure overwrites errMsg. With no type and
                // no location, only the location message is shown.
                var errMsg = ""
                if(myEvento == null){
                    errMsg = "Selecciona un tipo de evento"
                }
                // 0.0 marks an unknown position, and only latitudes are tested. Without a current
                // fix, a pin is required. With a fix, a missing pin is set to the current
                // position, for example currentLat 19.4 and pin_lat 0.0 give pin_lat 19.4.
                if(Usuario.currentLat == 0.0){
                    if(Usuario.pin_lat == 0.0){
                        errMsg = "Selecciona una ubicación del evento"
                    }
                }else{
                    // Without a chosen pin the event is placed at the current location
                    if(Usuario.pin_lat == 0.0){
                        Usuario.pin_lat = Usuario.currentLat
                        Usuario.pin_lng = Usuario.currentLng
                    }
                }

                if(errMsg.isEmpty()){
                    val evento = Evento()
                    evento.s_usuario = Usuario.getValue(this@ReportEventActivity, PrefsEnum.usuario)
                    evento.almacen_id = Usuario.getValue(this@ReportEventActivity, PrefsEnum.almacen_id)
                    // Both the device position and the pin are stored, and they are equal when no
                    // pin was chosen.
                    evento.lat = Usuario.currentLat.toString()
                    evento.lng = Usuario.currentLng.toString()
                    evento.lat_pin = Usuario.pin_lat.toString()
                    evento.lng_pin = Usuario.pin_lng.toString()
                    evento.id_chofer = Usuario.getValue(this@ReportEventActivity, PrefsEnum.id_chofer)
                    evento.observa = findViewById<EditText>(R.id.reportInputText)?.text.toString()

                    evento.unix_time = getUnixTime()
                    // A new event starts unsynchronised, with a sync time of 0.
                    evento.syncronized = 0
                    evento.syncronized_unix_time = 0
                    // These fallbacks apply only when myEvento is null, which the errMsg check
                    // above already rules out on this branch.
                    evento.tipo_evento_id = myEvento?.tipo_evento_id ?: "1"

                    evento.tipo_evento = myEvento?.tipo_evento ?: "DEBUG"
                    evento.tipo = "1"


                    DBManager(this@ReportEventActivity).saveEvento(evento)
                    // No second sync starts while one is marked as running. The event is saved
                    // locally either way.
                    if(!Constants.isSynchronizing){
                        SyncManager().syncPartidas(this@ReportEventActivity)
                    }
                    finish()
                }else{
                    showSnackBarMessage(errMsg)
                }
            }
        })
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        myGoogleMap = googleMap
        val sydney = LatLng(Usuario.currentLat,Usuario.currentLng)
        myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney,14.0f))
        markerOptions = MarkerOptions().position(sydney).title("Reporte")
        marker = myGoogleMap?.addMarker(markerOptions)
        // Any tap opens PinMapActivity and ignores the tapped point. The pin is taken from the
        // centre of that screen's camera.
        myGoogleMap?.setOnMapClickListener(object: GoogleMap.OnMapClickListener{
            override fun onMapClick(latlng: LatLng?) {
                val intent = Intent(this@ReportEventActivity, PinMapActivity::class.java)
                startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This also runs on first start, before the map is ready, so the null check skips it then.
        // After returning from PinMapActivity, the map exists and the marker moves to the new pin.
        if(myGoogleMap != null){
            if(Usuario.pin_lat != 0.0){
                val sydney = LatLng(Usuario.pin_lat,Usuario.pin_lng)
                myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney,14.0f))
                marker?.position = sydney
            }else{
                val sydney = LatLng(Usuario.currentLat, Usuario.currentLng)
                myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney,14.0f))
                // Keeps markerOptions in step with the marker's position.
                markerOptions?.position(sydney)
                marker?.position = sydney
            }
        }
    }

}
