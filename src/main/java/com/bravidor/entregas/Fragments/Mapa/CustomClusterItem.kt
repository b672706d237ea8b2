/*
 * Wraps a map point for the clustering library: either a client's coordinates, keeping that client
 * for info windows, or a bare almacenCoord coordinate with no client attached.
 */
package com.bravidor.entregas.Fragments.Mapa

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.bravidor.entregas.ModelDB.Items.Cliente

class CustomClusterItem : ClusterItem {
    private var cPosition: LatLng? = null
    var cliente: Cliente? = null

    constructor(cliente: Cliente) {
        this.cliente = cliente
        cPosition = LatLng(cliente.lat, cliente.lng)
    }

    /**
     * Leaves cliente null, so info windows for this point fall back to their default texts.
     */
    constructor(almacenCoord: LatLng) {
        cPosition = almacenCoord
    }

    override fun getPosition(): LatLng {
        // Both constructors set cPosition, so this assertion never fails.
        return cPosition!!
    }

    override fun getTitle(): String {
        return "Title"
    }

    override fun getSnippet(): String {
        return "Snippet"
    }
}
