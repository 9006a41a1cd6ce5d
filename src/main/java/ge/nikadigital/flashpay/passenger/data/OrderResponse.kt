/*
 * Serializable reply holding an optional order and payment URL, each null when absent.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderResponse(val order: OrderDto? = null, val payment_url: String? = null)
