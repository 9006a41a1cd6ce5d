/*
 * Serializable result holding a success flag and a reward_gel amount.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to defaults: ok false, reward_gel 0.0.
 */
@Serializable
data class ReferralApplyResponse(
    val ok: Boolean = false,
    val reward_gel: Double = 0.0
)
