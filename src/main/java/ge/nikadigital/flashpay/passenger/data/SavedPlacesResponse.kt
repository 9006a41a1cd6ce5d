/*
 * Serializable wrapper for a list of SavedPlace entries, which is empty when the field is absent.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable data class SavedPlacesResponse(
    val places: List<SavedPlace> = emptyList()
)
