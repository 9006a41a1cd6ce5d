/*
 * Decodes an order-history payload; an absent orders field becomes an empty list.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(
    val orders: List<HistoryOrder> = emptyList(),
)
