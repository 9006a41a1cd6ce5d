/*
 * Decodes a user profile payload; every field has a default, so keys missing from the payload take
 * that default instead of failing decoding.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val id: String = "",
    val phone: String = "",
    val name: String = "",
    val needs_name: Boolean = false,
    val support_phone: String = "",
    val bonus_balance: Double = 0.0,
    val wallet_balance: Double = 0.0,
    val corporate: MeCorporate? = null,
)
