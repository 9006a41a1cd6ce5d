/*
 * Serializable payload with a single name field, which takes its declared default when missing
 * from the input.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class NameResponse(val name: String = "")
