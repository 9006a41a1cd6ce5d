package ge.nikadigital.flashpay.passenger.data

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/** Web-Mercator helpers for converting between (lat,lng) and pixel offsets. */
object Mercator {
    /**
     * Square world size in pixels at this zoom, e.g. zoom 3 gives 256 * 8 = 2048.
     */
    private fun worldPx(zoom: Int) = 256.0 * (1 shl zoom)
    private fun latToY(lat: Double, zoom: Int): Double {
        val rad = lat * PI / 180.0
        val merc = ln(tan(rad) + 1.0 / cos(rad))
        return (1.0 - merc / PI) / 2.0 * worldPx(zoom)
    }

    /** Move a (lat,lng) by a pixel translation at [zoom]; positive dx/dy move it
     * west/north. The resulting longitude is wrapped into [-180, 180). */
    fun shift(lat: Double, lng: Double, zoom: Int, dx: Double, dy: Double): Pair<Double, Double> {
        val world = worldPx(zoom)
        val newLng = lng - dx * 360.0 / world
        // Clamping to the world keeps the latitude finite, capped near ±85.05 degrees.
        val newY = (latToY(lat, zoom) - dy).coerceIn(0.0, world)
        val newLat = yToLat(newY, zoom)
        // Adding 540 keeps the dividend positive, because % keeps its sign. For example, 190 gives
        // 730 % 360 = 10, then -170.
        return newLat to ((newLng + 540.0) % 360.0) - 180.0
    }

    private fun yToLat(y: Double, zoom: Int): Double {
        val n = (1.0 - 2.0 * y / worldPx(zoom)) * PI
        return atan(sinh(n)) * 180.0 / PI
    }

    /** Pixel offset (dx right, dy down) of (`lat`,`lng`) from the map center
     * (`centerLat`,`centerLng`) at [zoom]. */
    fun offset(centerLat: Double, centerLng: Double, lat: Double, lng: Double, zoom: Int): Pair<Double, Double> {
        val world = worldPx(zoom)
        var dLng = lng - centerLng
        // Takes the short way across the antimeridian, e.g. 170 to -170 yields 20, not -340.
        if (dLng > 180) dLng -= 360.0
        if (dLng < -180) dLng += 360.0
        val dx = dLng * world / 360.0
        val dy = latToY(lat, zoom) - latToY(centerLat, zoom)
        return dx to dy
    }
}
