/*
 * Holds driver details for kotlinx.serialization; every property has a default, so missing keys
 * decode as empty name, zero rating or null.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/**
 * Property names, snake_case included, serve as the serialized key names.
 */
@Serializable
data class DriverInfo(
    val name: String = "",
    val phone: String? = null,
    val car: String? = null,
    val color: String? = null,
    val plate: String? = null,
    val car_class: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val heading: Double? = null,
    val rating: Double = 0.0,
    val eta_min: Int? = null,
)
