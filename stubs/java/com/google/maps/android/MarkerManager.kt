// Stand-in for android-maps-utils' MarkerManager (see clustering/Clustering.kt): collections of
// markers on the map stand-in, each with its own info window adapter.
package com.google.maps.android

import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class MarkerManager(private val map: GoogleMap?) : GoogleMap.InfoWindowAdapter {
    private val collections = arrayListOf<Collection>()

    inner class Collection {
        val markers = arrayListOf<Marker>()
        private var infoWindowAdapter: GoogleMap.InfoWindowAdapter? = null

        fun setOnInfoWindowAdapter(adapter: GoogleMap.InfoWindowAdapter?) { infoWindowAdapter = adapter }

        // Without a map this returns null and adds nothing, whereas the library's
        // Collection.addMarker returns the marker it placed.
        fun addMarker(options: MarkerOptions): Marker? = map?.addMarker(options)?.also { markers.add(it) }

        fun clear() {
            map?.markers?.removeAll(markers)
            markers.clear()
        }

        internal fun adapterFor(marker: Marker) = if (marker in markers) infoWindowAdapter else null
    }

    fun newCollection() = Collection().also { collections.add(it) }

    override fun getInfoWindow(marker: Marker?): View? =
        collections.firstNotNullOfOrNull { c -> marker?.let { c.adapterFor(it) } }?.getInfoWindow(marker)

    override fun getInfoContents(marker: Marker?): View? =
        collections.firstNotNullOfOrNull { c -> marker?.let { c.adapterFor(it) } }?.getInfoContents(marker)
}
