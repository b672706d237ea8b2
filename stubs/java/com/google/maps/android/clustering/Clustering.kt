// Stand-in for android-maps-utils clustering, whose real map needs Google Play services: it keeps the
// items, has its renderer put one marker per item on the map stand-in, and hands marker taps and
// info-window taps back to the item listeners.
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.MarkerManager
import com.google.maps.android.clustering.view.ClusterRenderer
import com.google.maps.android.clustering.view.DefaultClusterRenderer

interface ClusterItem {
    fun getPosition(): LatLng
    fun getTitle(): String?
    fun getSnippet(): String?
}

class ClusterManager<T : ClusterItem>(context: Context?, map: GoogleMap?) :
    GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    interface OnClusterItemClickListener<T : ClusterItem> {
        fun onClusterItemClick(item: T?): Boolean
    }

    interface OnClusterItemInfoWindowClickListener<T : ClusterItem> {
        fun onClusterItemInfoWindowClick(item: T?)
    }

    val markerManager = MarkerManager(map)
    val markerCollection: MarkerManager.Collection = markerManager.newCollection()
    private val items = mutableListOf<T>()
    private var renderer: ClusterRenderer<T> = DefaultClusterRenderer(context, map, this)
    private var itemClickListener: OnClusterItemClickListener<T>? = null
    private var itemInfoWindowClickListener: OnClusterItemInfoWindowClickListener<T>? = null

    fun setRenderer(renderer: ClusterRenderer<T>?) {
        if (renderer != null) this.renderer = renderer
    }

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>?) { itemClickListener = listener }

    fun setOnClusterItemInfoWindowClickListener(listener: OnClusterItemInfoWindowClickListener<T>?) {
        itemInfoWindowClickListener = listener
    }

    fun addItem(item: T) {
        synchronized(items) { items.add(item) }
    }

    fun clearItems() {
        synchronized(items) { items.clear() }
    }

    /**
     * Hands every item to the renderer at once, on the calling thread, whereas the library
     * clusters in a background task and may merge nearby items.
     */
    fun cluster() {
        renderer.onClustersChanged(synchronized(items) { items.toList() })
    }

    /**
     * Does nothing here, whereas the library may recluster when the camera settles.
     */
    override fun onCameraIdle() {}

    override fun onMarkerClick(marker: Marker?): Boolean {
        val item = renderer.getClusterItem(marker ?: return false) ?: return false
        return itemClickListener?.onClusterItemClick(item) ?: false
    }

    override fun onInfoWindowClick(marker: Marker?) {
        val item = renderer.getClusterItem(marker ?: return) ?: return
        itemInfoWindowClickListener?.onClusterItemInfoWindowClick(item)
    }
}
