/*
 * Serializable send result, where absent fields decode as sent false and dev_code null.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable data class SentResponse(
    val sent: Boolean = false,
    val dev_code: String? = null
)
