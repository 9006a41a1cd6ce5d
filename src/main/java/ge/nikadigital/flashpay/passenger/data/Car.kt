/*
 * Serializable car position; missing latitude or longitude decode as 0.0, and a missing heading
 * decodes as null.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class Car(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val heading: Double? = null
)
