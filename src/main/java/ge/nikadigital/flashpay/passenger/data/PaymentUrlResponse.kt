/*
 * Serializable holder for a payment URL, left null when the input omits it.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentUrlResponse(
    val payment_url: String? = null,
)
