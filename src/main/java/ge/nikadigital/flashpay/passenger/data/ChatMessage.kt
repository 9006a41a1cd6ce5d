package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** One chat line of an order; sender is "passenger" for own lines and "driver" for the driver's. */
@Serializable
data class ChatMessage(
    val id: Int = 0,
    val sender: String = "",
    val body: String = "",
    val created_at: String = "",
)
