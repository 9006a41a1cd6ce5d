/*
 * Serializable wrapper around a list of SavedCard; an absent cards field decodes as an empty list.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class CardsResponse(val cards: List<SavedCard> = listOf())
