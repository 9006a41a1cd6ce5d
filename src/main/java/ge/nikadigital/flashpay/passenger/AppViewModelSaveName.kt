package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

/** Saves the trimmed name, then continues the login. */
internal suspend fun AppViewModel.saveNameRequest(token: String, state: AppState) {
    when (val r = Api.setName(token, state.name.trim())) {
        is Api.Result.Ok -> {
            // The name returned by the server replaces the local value.
            _state.update { it.copy(name = r.data.name, busy = false) }
            // Login continues only on success; an error only clears busy.
            afterLogin(token)
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, busy = false) }
    }
}
