/*
 * Closes the support request through the API and folds the reply into state; supportBusy is
 * cleared on success and failure, and a failure also sets error.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.closeSupportRequest(token: String) {
    when (val r = Api.closeSupport(token)) {
        is Api.Result.Ok ->
            _state.update {
                it.withSupport(r.data)
                    .copy(supportBusy = false)
            }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, supportBusy = false) }
    }
}
