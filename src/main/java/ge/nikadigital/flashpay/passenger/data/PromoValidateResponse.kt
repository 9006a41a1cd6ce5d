/*
 * Serializable promo check result; defaults let absent JSON keys decode as false, empty or zero.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoValidateResponse(
    val ok: Boolean = false,
    val code: String = "",
    val discount: Double = 0.0,
    val reason: String? = null,
    val bonus_balance: Double = 0.0
)
