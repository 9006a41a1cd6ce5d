package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** The support thread with its messages, status, the ride it is about and recent rides. */
@Serializable
data class SupportThread(
    val messages: List<SupportMessage> = emptyList(),
    val status: String? = null,
    val order_id: Int? = null,
    val recent_orders: List<SupportOrder> = emptyList(),
)
