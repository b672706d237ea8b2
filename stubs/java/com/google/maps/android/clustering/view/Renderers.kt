// Stand-in for android-maps-utils cluster renderers (see Clustering.kt): one marker per item, built
// from options that a subclass may change before the marker is added.
package com.google.maps.android.clustering.view

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

interface ClusterRenderer<T : ClusterItem> {
    fun onClustersChanged(items: Collection<T>)
    fun getClusterItem(marker: Marker): T?
}

open class DefaultClusterRenderer<T : ClusterItem>(context: Context?, map: GoogleMap?, private val clusterManager: ClusterManager<T>?) :
    ClusterRenderer<T> {
    private val markerItems = HashMap<Marker, T>()

    protected open fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {}

    /**
     * Each item gets its own marker, whereas the library renderer shows groups above a minimum
     * size as one cluster marker.
     */
    override fun onClustersChanged(items: Collection<T>) {
        val collection = clusterManager?.markerCollection ?: return
        collection.clear()
        markerItems.clear()
        for (item in items) {
            val options = MarkerOptions().position(item.getPosition()).title(item.getTitle())
            onBeforeClusterItemRendered(item, options)
            collection.addMarker(options)?.let { markerItems[it] = item }
        }
    }

    override fun getClusterItem(marker: Marker): T? = markerItems[marker]
}
