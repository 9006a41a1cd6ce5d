package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/**
 * რეფერალის ინფო — კოდი ([code]), ჯილდო და რამდენი მოიწვია.
 */
@Serializable
data class ReferralInfo(
    val enabled: Boolean = false,
    val code: String = "",
    val reward_gel: Double = 0.0,
    val invited_count: Int = 0,
    val can_enter_code: Boolean = false,
    val invite_link: String = ""
)
