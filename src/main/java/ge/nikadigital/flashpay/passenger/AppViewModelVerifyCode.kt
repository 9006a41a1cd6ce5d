/*
 * Submits the entered code for the full phone number. On success it stops the ticker, keeps the
 * returned token and clears the code and devCode. It then sends a new passenger to the name
 * screen, or continues through afterLogin.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.doVerifyCode(s: AppState) {
    when (val r = Api.verifyCode(s.fullPhone, s.code)) {
        is Api.Result.Ok -> {
            ticker?.cancel()
            tokens.token = r.data.token
            _state.update {
                it.copy(
                    token = r.data.token, code = "",
                    name = r.data.name, busy = false, devCode = null
                )
            }
            if (r.data.needs_name) {
                // Brand-new passenger: ask for a name.
                _state.update { it.copy(screen = Screen.Name) }
            } else {
                afterLogin(r.data.token)
            }
        }
        is Api.Result.Err -> _state.update {
            // The code is cleared on failure too, so the next try starts from an empty field.
            it.copy(code = "", notice = r.message, busy = false)
        }
    }
}
