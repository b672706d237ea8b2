/*
 * Shows a map with the warehouse and one clustered pin per client, then asks the server for routes
 * between consecutive stops and draws them as one black line. onActivityCreated registers a local
 * broadcast receiver and requests the map asynchronously. When the map is ready, addCluster sets
 * the camera and the ClusterManager, and drawPinsInMapView rebuilds every marker. After the map
 * has loaded, the camera fits all points, the items are clustered and getRutas posts the chain of
 * origin and destination legs. networkManagerDidFinish flattens the returned steps into points for
 * drawingRouteOnMapFromAlmacen, and myGoogleMap and clusterManager must be set, in that order,
 * before any of this has an effect.
 */
package com.bravidor.entregas.Fragments.Mapa

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.clustering.ClusterManager
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.DetailsEntregaActivity
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import com.bravidor.entregas.Utility.currentEntrega
import kotlin.properties.Delegates
import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject

class MapaFragment : Fragment(), GoogleMap.OnMarkerClickListener,
                     ClusterManager.OnClusterItemClickListener<CustomClusterItem>, NetworkManagerListener {

    /**
     * Stays null until addCluster runs; every use goes through a safe call, so calls made before
     * the map is ready do nothing.
     */
    private var clusterManager: ClusterManager<CustomClusterItem>? = null
    var myGoogleMap: GoogleMap? = null
    /**
     * Set to true by the first call to getRutas(withIndex), so only that call sends the warehouse
     * origin; no shown code clears it.
     */
    var userPositionHasAddedOnMap: Boolean = false
    val polyline = PolygonOptions()
    /**
     * Each assignment logs the property together with its old and new value; the starting value is
     * "bar".
     */
    var foo: String by Delegates.observable("bar") {
        property, oldValue, newValue ->

        LogUtility.logMessage("$property has changed from $oldValue to $newValue")
    }
    /**
     * Rebuilds all pins whenever a local broadcast matching Constants.kLoadPinsInMapView arrives;
     * it is registered in registerBroadcastReceiver and removed in onDestroyView.
     */
    var broadcastRecieverMap: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
           drawPinsInMapView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mapa, container, false)
    }

    /**
     * Shows the marker title in a toast; returning true marks the click as handled, so the map's
     * default reaction does not run. The !! throws if the marker is null.
     */
    override fun onMarkerClick(p0: Marker?): Boolean {
        Toast.makeText(this.activity, p0!!.title, Toast.LENGTH_LONG).show()
        return true
    }

    /**
     * Must run after myGoogleMap is assigned, as the getMapAsync callback does; with a null map,
     * the camera move and the listener wiring are skipped.
     */
    fun addCluster() {
        // Posicion centrada en la ciudad de mexico
        val mexicoCity = LatLng(19.4324, -99.1309)

        val position = CameraPosition.builder()
            .target(mexicoCity)
            .zoom(5f)
            .bearing(0.0f)
            .tilt(30f)
            .build()

        // moveCamera jumps straight to the position without animating; drawPinsInMapView later
        // replaces this view with the bounds of all points.
        this.myGoogleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(position))

        clusterManager = ClusterManager(this.context, myGoogleMap)
        clusterManager?.setRenderer(CustomClusterRenderer(this.context, myGoogleMap, clusterManager))

        // The adapter is attached to the cluster manager's marker collection, so only markers for
        // cluster items use CustomInfoViewAdapter.
        clusterManager?.markerCollection?.setOnInfoWindowAdapter(
            CustomInfoViewAdapter(LayoutInflater.from(this.context)))

        clusterManager?.setOnClusterItemInfoWindowClickListener(object : ClusterManager.OnClusterItemInfoWindowClickListener<CustomClusterItem> {
            override fun onClusterItemInfoWindowClick(item: CustomClusterItem?) {
                // The tapped client is stored in the shared currentEntrega before
                // DetailsEntregaActivity starts; the !! throws if the item or its client is null.
                currentEntrega = item!!.cliente!!
                val intent = Intent(this@MapaFragment.context!!, DetailsEntregaActivity::class.java)
                startActivity(intent)
            }
        })

        clusterManager?.setOnClusterItemClickListener(this)
        // The map forwards camera-idle, marker-click and info-window events to the cluster
        // manager, so clusters are recomputed after zoom and pan and clicks reach the item
        // listeners set above.
        myGoogleMap?.setOnCameraIdleListener(clusterManager)
        myGoogleMap?.setOnMarkerClickListener(clusterManager)
        // The markerManager is passed as the map's adapter so that the per-collection adapter set
        // earlier is the one actually used.
        myGoogleMap?.setInfoWindowAdapter(clusterManager?.markerManager)
        myGoogleMap?.setOnInfoWindowClickListener(clusterManager)
    }

    /**
     * Keeps the clicked item in Constants.clickedClusterItem; returning false lets the default
     * handling, such as opening the info window, continue.
     */
    override fun onClusterItemClick(item: CustomClusterItem?): Boolean {
        Constants.clickedClusterItem = item
        return false
    }

    /**
     * The item only appears once cluster() runs or the camera goes idle and the manager
     * reclusters.
     */
    fun addNewMarker(withCliente: Cliente) {
        this.clusterManager?.addItem(CustomClusterItem(withCliente))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A failure here is only logged; the map setup below still runs.
        try { MapsInitializer.initialize(this.activity) } catch (e: GooglePlayServicesNotAvailableException) {
            LogUtility.logMessage("MapInitializer Error: $e")
        }
        // Registered before the map exists; a broadcast arriving now finds a null map and cluster
        // manager, so it draws nothing.
        registerBroadcastReceiver()
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment
        // Order matters: the map is stored first, addCluster then creates the manager, and
        // drawPinsInMapView needs both.
        mapFragment?.getMapAsync {
            this.myGoogleMap = it
            addCluster()
            drawPinsInMapView()
            // Either the fine or the coarse grant turns on the my-location layer; this is checked
            // only once, when the map becomes ready.
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                myGoogleMap?.isMyLocationEnabled = true
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                myGoogleMap?.isMyLocationEnabled = true
        }

        // If fine access is granted but coarse is not, coarse is requested with code 2018; without
        // fine access, coarse is requested with code 2019. The result goes to the activity, not to
        // this fragment.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 2018)
            }
        } else
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 2019)
    }

    /**
     * Skipped if the fragment has no activity, and onDestroyView unregisters the same receiver
     * instance.
     */
    fun registerBroadcastReceiver() {
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(broadcastRecieverMap,
                IntentFilter(Constants.kLoadPinsInMapView)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(broadcastRecieverMap) }
    }

    /**
     * Clearing the map and the cluster items first keeps repeated calls from stacking duplicate
     * markers; it also removes any route line drawn earlier.
     */
    fun drawPinsInMapView() {
        this.myGoogleMap?.clear()
        this.clusterManager?.clearItems()
        /* Lo primero es marcar el almancen */
        val almacenLatLng = LatLng(Usuario.getDoubleValue(this.activity, PrefsEnum.lat), Usuario.getDoubleValue(this.activity, PrefsEnum.lng))
        // The warehouse marker goes straight onto the map, not into the cluster manager, so it is
        // never grouped and its clicks do not set clickedClusterItem.
        val almacenMarker = MarkerOptions().position(almacenLatLng)
            .title("Almacen")
        try {
            // A failure to set the icon is logged, and the marker is still added with the default
            // icon.
            almacenMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
        } catch (e: Exception) {
            Crashlytics.logException(e)
            LogUtility.logMessage("Map Exception: $e")
        }
        this.myGoogleMap?.addMarker(almacenMarker)

        /* Se marca el la ubicacion del lugar de entrega de cada cliente */
        if (Usuario.clientes.size > 0 && this@MapaFragment.activity != null) {
            // Bounds and cluster items are built on a background thread; only the camera and
            // cluster calls go back to the UI thread.
            async {
                var builder = LatLngBounds.builder()
                for (cliente in Usuario.clientes) {
                    val lat = cliente.lat
                    val lng = cliente.lng
                    builder.include(LatLng(lat, lng))
                    clusterManager?.addItem(CustomClusterItem(cliente))
                }
                // The warehouse is included so the bounds always cover it; for example, one client
                // plus the warehouse gives the rectangle spanning both points.
                builder.include(almacenLatLng)

                uiThread {
                    // newLatLngBounds needs a laid-out map, so the move waits for the map-loaded
                    // callback; each call replaces any callback set before.
                    myGoogleMap?.setOnMapLoadedCallback {
                        // The 100 is pixel padding kept between the bounds and the map edges.
                        myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
                        clusterManager?.cluster()
                        getRutas()
                    }
                }
            }
        }
    }

    /**
     * Builds one leg per client, each starting where the previous one ended. With clients A (id 5)
     * and B (id 7), the first object runs from the warehouse to 5, and the second copies id 5 and
     * A's coordinates as its origin and ends at 7. If the previous destination has id -1 or a
     * coordinate of exactly 0.0, that object gets no origin keys. With no clients, an empty array
     * is sent.
     */
    fun getRutas() {
        var jsonArray = JSONArray()
        for (cliente in Usuario.clientes) {
            val jObject = JSONObject()
            if (jsonArray.length() == 0) {
                jObject.put("id_origen", Usuario.getValue(this.activity, PrefsEnum.almacen_id))
                jObject.put("lat_origen", Usuario.getDoubleValue(this.activity, PrefsEnum.lat))
                jObject.put("lng_origen", Usuario.getDoubleValue(this.activity, PrefsEnum.lng))
            } else {
                val lastObj = jsonArray.get(jsonArray.length() - 1) as? JSONObject ?: JSONObject()
                val id_destino = lastObj.getInt("id_destino")
                val lat_destino = lastObj.get("lat_destino") as? Double ?: 0.0
                val lng_destino = lastObj.get("lng_destino") as? Double ?: 0.0
                if (id_destino != -1 && lat_destino != 0.0 && lng_destino != 0.0) {
                    jObject.put("id_origen", id_destino)
                    jObject.put("lat_origen", lat_destino)
                    jObject.put("lng_origen", lng_destino)
                }
            }

            jObject.put("id_destino", cliente.cliente_id)
            jObject.put("lat_destino", cliente.lat)
            jObject.put("lng_destino", cliente.lng)
            jsonArray.put(jObject)
        }
        // The fragment is passed as the listener, so the reply arrives in one of the
        // networkManagerDidFinish overloads.
        NetworkManager(this.context!!, this).getRutas(jsonArray)
    }

    /**
     * The first call sends one warehouse-only origin object; every later call sends an empty
     * array, because the flag is already set. withIndex is not read.
     */
    fun getRutas(withIndex: Int) {
        var jsonObj = JSONObject()
        var jsonArray = JSONArray()
        if (!this@MapaFragment.userPositionHasAddedOnMap) {
            this@MapaFragment.userPositionHasAddedOnMap = true
            jsonObj.put("id_origen", Usuario.getValue(this.activity, PrefsEnum.almacen_id))
            jsonObj.put("lat_origen", Usuario.getDoubleValue(this.activity, PrefsEnum.lat))
            jsonObj.put("lng_origen", Usuario.getDoubleValue(this.activity, PrefsEnum.lng))
            jsonArray.put(jsonObj)
        }

        NetworkManager(this.context!!, this@MapaFragment).getRutas(jsonArray)
    }

    /**
     * Expects data[i].ruta.routes[j].legs[k].steps[h], and each usable step adds its start point
     * and then its end point. Missing or mistyped values turn into empty containers or 0.0, so bad
     * input skips entries instead of throwing.
     */
    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
        val code = withResult.opt("code") as? String ?: ""
        val message = withResult.opt("message") as? String ?: ""

        // Any code other than "0001" only logs the server message, and nothing is drawn.
        if (code == "0001") {
            val jArrayRutas = withResult.opt("data") as? JSONArray ?: JSONArray()

            if (jArrayRutas.length() > 0) {
                // A flat point list for one polyline: steps a→b and b→c give [a, b, b, c], and the
                // repeated b does not change the line.
                val PuntosLatLngForDraw = arrayListOf<LatLng>()
                for (i in 0 until jArrayRutas.length()) {
                    val objRutaMaps = jArrayRutas[i] as? JSONObject ?: JSONObject()
                    val objJSONRuta = objRutaMaps.opt("ruta") as? JSONObject ?: JSONObject()
                    val objJSONArrayRoutes = objJSONRuta.opt("routes") as? JSONArray ?: JSONArray()

                    if (objJSONArrayRoutes.length() > 0) {
                        for (j in 0 until objJSONArrayRoutes.length()) {
                            val objJSONArrayRoutesLvl1 = objJSONArrayRoutes[j] as? JSONObject ?: JSONObject()
                            val objJSONArrayRoutesLvl1Leg = objJSONArrayRoutesLvl1.opt("legs") as? JSONArray ?: JSONArray()

                            if (objJSONArrayRoutesLvl1Leg.length() > 0) {
                                for (k in 0 until objJSONArrayRoutesLvl1Leg.length()) {
                                    val objJSONObjLvl2 = objJSONArrayRoutesLvl1Leg[k] as? JSONObject ?: JSONObject()
                                    val objJSONArraySteps = objJSONObjLvl2.opt("steps") as? JSONArray ?: JSONArray()
                                    if (objJSONArraySteps.length() > 0) {
                                        var lat = 0.0
                                        var lng = 0.0
                                        var lat2 = 0.0
                                        var lng2 = 0.0
                                        var startPoint: LatLng?
                                        var endPoint: LatLng?
                                        for (h in 0 until objJSONArraySteps.length()) {
                                            val itemStep = objJSONArraySteps[h] as? JSONObject ?: JSONObject()
                                            val end_location = itemStep.opt("end_location") as? JSONObject ?: JSONObject()

                                            lat = end_location.opt("lat") as? Double ?: 0.0
                                            lng = end_location.opt("lng") as? Double ?: 0.0

                                            val start_location = itemStep.opt("start_location") as? JSONObject ?: JSONObject()

                                            lat2 = start_location.opt("lat") as? Double ?: 0.0
                                            lng2 = start_location.opt("lng") as? Double ?: 0.0
                                            // A step counts only if one of its two points has both coordinates
                                            if ((lat == 0.0 || lng == 0.0) && (lat2 == 0.0 || lng2 == 0.0)) {
                                                LogUtility.logMessage("NetworkManager Error: No hay rutas que marcar en el mapa.")
                                            } else {
                                                startPoint = LatLng(lat2, lng2)
                                                endPoint = LatLng(lat, lng)
                                                PuntosLatLngForDraw.add(startPoint)
                                                PuntosLatLngForDraw.add(endPoint)
                                            }
                                        }
                                    } else {
                                        LogUtility.logMessage("NetworkManager Error: No hay rutas que marcar en el mapa.")
                                    }
                                }
                            } else {
                                LogUtility.logMessage("NetworkManager Error: No hay rutas que marcar en el mapa.")
                            }
                        }
                    } else {
                        LogUtility.logMessage("NetworkManager Error: No hay rutas que marcar en el mapa.")
                    }
                }
                // Runs whenever data is non-empty, even if no step qualified, in which case the
                // polyline gets no points.
                drawingRouteOnMapFromAlmacen(PuntosLatLngForDraw)

            } else {
                LogUtility.logMessage("NetworkManager Error: No hay rutas que marcar en el mapa.")
            }

        } else {
            LogUtility.logMessage("NetworkManager Error: $message")
        }
    }

    /**
     * A failed request is only logged; the pins stay and no route is drawn.
     */
    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
        LogUtility.logMessage("NetworkManager Error: ${withError.errorMessage}")
    }

    /**
     * Points are added off the main thread, and the polyline is added to the map on the UI thread.
     * Nothing happens if the fragment has no activity, and each call adds another line until
     * drawPinsInMapView clears the map.
     */
    fun drawingRouteOnMapFromAlmacen(withRoute: ArrayList<LatLng>) {
        val polylineOptions = PolylineOptions().width(8f).color(Color.BLACK)
        if (this.activity != null) {
            async {
                for (coor in withRoute) {
                    polylineOptions.add(coor)
                }
                uiThread {
                    myGoogleMap?.addPolyline(polylineOptions)
                }
            }
        }
    }
}
