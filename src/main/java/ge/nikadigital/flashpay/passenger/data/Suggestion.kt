/*
 * Serializable suggestion record whose defaults let decoding succeed when JSON keys are missing,
 * with kind falling back to "place".
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class Suggestion(
    val place_id: String = "",
    val main: String = "",
    val secondary: String = "",
    val distance_m: Int = 0,
    val kind: String = "place",
)
