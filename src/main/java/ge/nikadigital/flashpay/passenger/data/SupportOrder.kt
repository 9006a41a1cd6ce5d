package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** A recent ride that a new support thread can be about. */
@Serializable
data class SupportOrder(
    val id: Int = 0,
    val from: String = "",
    val to: String = "",
    val price: Double = 0.0,
    val created_at: String = "",
)
