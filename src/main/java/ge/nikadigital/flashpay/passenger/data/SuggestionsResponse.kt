/*
 * Wraps the suggestion list, and a missing items key decodes as an empty list.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionsResponse(val items: List<Suggestion> = emptyList())
