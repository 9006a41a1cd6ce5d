/*
 * Fetches the support thread and merges it via withSupport; supportLoading is cleared on both
 * outcomes, and errors are not recorded.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.fetchSupport(token: String) {
    when (val r = Api.supportThread(token)) {
        is Api.Result.Ok -> _state.update { it.withSupport(r.data).copy(supportLoading = false) }
        is Api.Result.Err -> _state.update { it.copy(supportLoading = false) }
    }
}
