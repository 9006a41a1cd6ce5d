/*
 * Deletes one saved place, records any error, clears savedBusy, then reloads the saved list
 * whether or not the delete succeeded.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deleteSavedRequest(token: String, id: String) {
    val r = Api.deleteSavedPlace(token, id)
    _state.update {
        it.copy(
            error = if (r is Api.Result.Err) r.message else null,
            savedBusy = false,
        )
    }
    loadSaved()
}
