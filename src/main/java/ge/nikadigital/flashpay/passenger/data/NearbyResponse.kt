/*
 * Serializable list of Car values plus an optional eta_min; missing fields decode as an empty list
 * and null.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class NearbyResponse(
    val cars: List<Car> = emptyList(),
    val eta_min: Int? = null,
)
