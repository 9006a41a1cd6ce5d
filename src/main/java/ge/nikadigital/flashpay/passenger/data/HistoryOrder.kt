/*
 * Holds one history order decoded by kotlinx.serialization, with its two places, distance,
 * duration, price, timestamps and rating flags.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input decode as zero, empty, false or
 * null.
 */
@Serializable
data class HistoryOrder(
    val id: Int = 0,
    val status: String = "",
    val from: OrderPlace = OrderPlace(),
    val to: OrderPlace = OrderPlace(),
    val distance_km: Double = 0.0,
    val duration_min: Int = 0,
    val price: Double = 0.0,
    val created_at: String = "",
    val done_at: String? = null,
    val cancelled_at: String? = null,
    val driver_name: String? = null,
    val can_rate: Boolean = false,
    val rated: Boolean = false,
)
