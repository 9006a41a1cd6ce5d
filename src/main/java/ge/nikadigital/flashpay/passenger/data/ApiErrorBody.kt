/*
 * Decodes an API error body; absent keys become empty strings, and retry_after becomes null.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: String = "",
    val code: String = "",
    val retry_after: Int? = null,
)
