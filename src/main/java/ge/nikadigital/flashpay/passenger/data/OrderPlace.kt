/*
 * Serializable place holding an address and optional coordinates; absent fields decode as empty or
 * null.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderPlace(val address: String = "", val lat: Double? = null, val lng: Double? = null)
