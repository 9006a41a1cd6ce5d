package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** One support line; sender is "passenger" for own lines and "support" for the operator's. */
@Serializable
data class SupportMessage(
    val id: Int = 0,
    val sender: String = "",
    val body: String = "",
    val created_at: String = "",
)
