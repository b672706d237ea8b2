// Stand-in for the Google Maps model classes (play-services-maps cannot run without Google Play
// services): plain values that the map stand-in keeps and that can be read back.
package com.google.android.gms.maps.model

/**
 * Latitude and longitude are kept exactly as given, whereas the Maps library clamps latitude to
 * [-90, 90] and wraps longitude into [-180, 180).
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

/**
 * Unlike the library constructor, this one does not check that the southwest latitude is at most
 * the northeast latitude, so it never throws IllegalArgumentException for that.
 */
class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = arrayListOf<LatLng>()

        fun include(point: LatLng): Builder {
            points.add(point)
            return this
        }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float, @JvmField val tilt: Float, @JvmField val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f

        fun target(location: LatLng) = apply { target = location }
        fun zoom(value: Float) = apply { zoom = value }
        fun tilt(value: Float) = apply { tilt = value }
        fun bearing(value: Float) = apply { bearing = value }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class BitmapDescriptor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_RED = 0.0f
    const val HUE_ORANGE = 30.0f

    @JvmStatic
    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(text: String?) = apply { title = text }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
}

class Marker(options: MarkerOptions, private val onShowInfoWindow: (Marker) -> Unit) {
    var position: LatLng = options.position ?: throw IllegalArgumentException("no position given")
    var title: String? = options.title
    val icon: BitmapDescriptor? = options.icon

    fun showInfoWindow() {
        onShowInfoWindow(this)
    }
}

class PolylineOptions {
    val points = arrayListOf<LatLng>()
    var width = 10f
        private set
    var color = 0xff000000.toInt()
        private set

    fun add(point: LatLng) = apply { points.add(point) }
    fun width(value: Float) = apply { width = value }
    fun color(value: Int) = apply { color = value }
}

class Polyline(val points: List<LatLng>, val width: Float, val color: Int)

class PolygonOptions
