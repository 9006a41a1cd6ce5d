/*
 * Sends the trimmed name to the API and writes the outcome into the view-model state: the server's
 * saved name on success, its error message on failure, with busy cleared either way.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.doUpdateName(token: String, s: AppState) {
    when (val r = Api.setName(token, s.name.trim())) {
        is Api.Result.Ok -> _state.update {
            it.copy(name = r.data.name, busy = false, notice = "სახელი შენახულია")
        }
        is Api.Result.Err -> _state.update { it.copy(notice = r.message, busy = false) }
    }
}
