/*
 * Balance plus entries; absent JSON keys decode to zero and an empty list.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletResponse(
    val balance: Double = 0.0,
    val items: List<WalletItem> = emptyList(),
)
