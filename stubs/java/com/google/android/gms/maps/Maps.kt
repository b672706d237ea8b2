// Stand-in for Google Maps (play-services-maps cannot show or call back a map without Google Play
// services): a map that draws nothing but keeps the markers, polylines, camera and listeners it is
// given, and takes the touches a person would make (tapMap, tapMarker, tapInfoWindow).
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}

class GoogleMap {
    fun interface OnMapClickListener { fun onMapClick(latLng: LatLng?) }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker?): Boolean }
    fun interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker?) }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapLoadedCallback { fun onMapLoaded() }
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker?): View?
        fun getInfoContents(marker: Marker?): View?
    }

    val markers = arrayListOf<Marker>()
    val polylines = arrayListOf<Polyline>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    var isMyLocationEnabled = false
    /** The info window on show, and its marker. */
    var infoWindow: View? = null
        private set
    var infoWindowMarker: Marker? = null
        private set

    private var onMapClickListener: OnMapClickListener? = null
    private var onMarkerClickListener: OnMarkerClickListener? = null
    private var onInfoWindowClickListener: OnInfoWindowClickListener? = null
    private var onCameraIdleListener: OnCameraIdleListener? = null
    private var infoWindowAdapter: InfoWindowAdapter? = null

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition)
        onCameraIdleListener?.onCameraIdle()
    }

    fun addMarker(options: MarkerOptions?): Marker? {
        if (options == null) return null
        val marker = Marker(options) { showInfoWindow(it) }
        markers.add(marker)
        return marker
    }

    fun addPolyline(options: PolylineOptions): Polyline {
        val polyline = Polyline(ArrayList(options.points), options.width, options.color)
        polylines.add(polyline)
        return polyline
    }

    fun clear() {
        markers.clear()
        polylines.clear()
        infoWindow = null
        infoWindowMarker = null
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) { onMapClickListener = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClickListener = listener }
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) { onInfoWindowClickListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { onCameraIdleListener = listener }
    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }

    /** The stand-in has nothing to load, so the callback runs at once, as on a loaded map. */
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) { callback?.onMapLoaded() }

    fun tapMap(latLng: LatLng) {
        onMapClickListener?.onMapClick(latLng)
    }

    /** A tap on a marker: its listener first; unless that consumes it, the marker's info window shows. */
    fun tapMarker(marker: Marker) {
        if (onMarkerClickListener?.onMarkerClick(marker) != true) marker.showInfoWindow()
    }

    fun tapInfoWindow() {
        onInfoWindowClickListener?.onInfoWindowClick(infoWindowMarker ?: return)
    }

    private fun showInfoWindow(marker: Marker) {
        infoWindowMarker = marker
        infoWindow = infoWindowAdapter?.let { it.getInfoWindow(marker) ?: it.getInfoContents(marker) }
    }
}

class CameraUpdate internal constructor(internal val apply: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom, it.tilt, it.bearing) }

    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    /**
     * Here newLatLngBounds only moves the centre to the bounds' centre, keeping zoom, tilt and
     * bearing and ignoring padding. The Maps SDK instead picks the greatest zoom at which the
     * bounds fit inside the padded view.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { CameraPosition(bounds.center, it.zoom, it.tilt, it.bearing) }
}

object MapsInitializer {
    /**
     * This initialize does nothing and returns 0; the Maps SDK's version prepares the maps API and
     * returns a ConnectionResult code.
     */
    @JvmStatic
    fun initialize(context: Context?): Int = 0
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    /**
     * The view is an empty FrameLayout, so no map is drawn, whereas the library's fragment shows
     * the map.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
