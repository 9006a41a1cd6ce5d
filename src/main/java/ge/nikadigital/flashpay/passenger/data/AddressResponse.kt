/*
 * Holds a decoded address result; keys missing from the JSON fall back to defaults, so reachable
 * is assumed true.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class AddressResponse(
    val address: String? = null,
    val reachable: Boolean = true,
    val snap: PlacePoint? = null,
)
