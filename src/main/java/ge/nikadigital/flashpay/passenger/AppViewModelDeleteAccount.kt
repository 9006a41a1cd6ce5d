/*
 * Deletes the account through the API: success clears tokens and resets state to a fresh phone
 * screen, while failure keeps state and shows the error.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deleteAccountRequest(token: String) {
    when (val r = Api.deleteAccount(token)) {
        is Api.Result.Ok -> { tokens.clear(); savedLoaded = false; _state.update { AppState(screen = Screen.Phone) } }
        is Api.Result.Err -> _state.update { it.copy(busy = false, error = r.message, deleteAsking = false) }
    }
}
