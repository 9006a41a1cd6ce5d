/*
 * Serializable place: an address plus latitude and longitude, each defaulted when absent.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class PlacePoint(
    val address: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
)
