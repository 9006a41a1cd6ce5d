/*
 * Wallet entry decoded by kotlinx.serialization; defaults let JSON with missing keys still decode.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletItem(
    val id: Long = 0,
    val type: String = "",
    val label: String = "",
    val amount: Double = 0.0,
    val balance_after: Double = 0.0,
    val note: String? = null,
    val created_at: String? = null,
)
