package com.bravidor.entregas.Fragments.Mapa

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

/**
 * Pins of the clients: each with the client's name, in orange, apart from the red warehouse pin.
 */
class CustomClusterRenderer(context: Context?, map: GoogleMap?, clusterManager: ClusterManager<CustomClusterItem>?) :
    DefaultClusterRenderer<CustomClusterItem>(context, map, clusterManager) {

    override fun onBeforeClusterItemRendered(item: CustomClusterItem, markerOptions: MarkerOptions) {
        // cliente may be null, and the pin then has no title. Only single items go through here,
        // so clusters keep the default look.
        markerOptions.title(item.cliente?.cliente).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
    }
}
