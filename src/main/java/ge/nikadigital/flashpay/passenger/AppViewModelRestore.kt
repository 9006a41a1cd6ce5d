/*
 * Checks a saved token with the profile call and refills the state from the reply, then sends the
 * user to the name screen or to afterLogin. Any error returns the user to the phone screen.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

/** Restores the session for a saved token. */
internal suspend fun AppViewModel.restoreSession(token: String) {
    when (val r = Api.me(token)) {
        is Api.Result.Ok -> {
            _state.update {
                it.copy(
                    token = token,
                    phone = r.data.phone.removePrefix("+995"),
                    name = r.data.name,
                    supportPhone = r.data.support_phone,
                    bonusBalance = r.data.bonus_balance,
                    walletBalance = r.data.wallet_balance,
                    corporate = r.data.corporate,
                )
            }
            if (r.data.needs_name) _state.update { it.copy(screen = Screen.Name) } else afterLogin(token)
        }
        is Api.Result.Err -> {
            // Only an unauthorized reply clears the stored tokens, so the next start asks for the
            // phone again; other errors keep the tokens and show the message.
            if (r.code == "unauthorized") {
                tokens.clear()
                _state.update { it.copy(screen = Screen.Phone) }
            } else {
                _state.update { it.copy(screen = Screen.Phone, error = r.message) }
            }
        }
    }
}
