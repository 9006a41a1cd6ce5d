/*
 * Serializable wrapper around one optional PlacePoint, null when the input omits it.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaceResponse(
    val place: PlacePoint? = null,
)
