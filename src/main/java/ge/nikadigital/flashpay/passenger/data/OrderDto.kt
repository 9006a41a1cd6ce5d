/*
 * Holds one order as a serializable record whose property names double as its serialized keys.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key; absent payment becomes
 * "cash" and absent payment_status "none".
 */
@Serializable
data class OrderDto(
    val id: Int = 0,
    val status: String = "",
    val from: OrderPlace = OrderPlace(),
    val to: OrderPlace = OrderPlace(),
    val distance_km: Double = 0.0,
    val duration_min: Int = 0,
    val price: Double = 0.0,
    val car_class_label: String = "",
    val payment: String = "cash",
    val payment_status: String = "none",
    val created_at: String = "",
    val polyline: String? = null,
    val driver_name: String? = null,
    val car_class: String? = null,
    val driver: DriverInfo? = null,
    val chat_unread: Int = 0,
)
