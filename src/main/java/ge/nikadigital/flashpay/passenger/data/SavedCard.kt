package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** A stored payment card; mask and brand are null when the server leaves them out. */
@Serializable
data class SavedCard(
    val id: Int = 0,
    val mask: String? = null,
    val brand: String? = null,
)
