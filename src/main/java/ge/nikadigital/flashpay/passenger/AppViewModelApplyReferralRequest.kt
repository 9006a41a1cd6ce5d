/*
 * Sends a referral code; success clears the input, shows the reward and refreshes the referral
 * data and bonus balance, while failure shows the error message.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.applyReferralRequest(token: String, code: String) {
    when (val r = Api.applyReferral(token, code)) {
        is Api.Result.Ok -> {
            _state.update { it.copy(referralInput = "", referralMsg = "✓ ბონუსი დაგერიცხა: ${gel2(r.data.reward_gel)} ₾", referralBusy = false) }
            // referralBusy is already false here, so both refreshes run after the busy flag
            // clears.
            loadReferral()
            // refresh bonus balance
            val me = Api.me(token); if (me is Api.Result.Ok) _state.update { it.copy(bonusBalance = me.data.bonus_balance) }
        }
        is Api.Result.Err -> _state.update { it.copy(referralMsg = r.message, referralBusy = false) }
    }
}
