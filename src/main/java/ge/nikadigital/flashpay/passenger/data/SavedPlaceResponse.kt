/*
 * Serializable wrapper for one optional SavedPlace, which is null when the field is absent.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable data class SavedPlaceResponse(
    val place: SavedPlace? = null
)
