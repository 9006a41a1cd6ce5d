package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** A saved address such as home or work; every field has a default. */
@Serializable
data class SavedPlace(
    val id: String = "",
    val kind: String = "",
    val label: String = "",
    val address: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
)
