/*
 * Loads saved places into state, keeping the previous list if the call fails, and always clears
 * savedBusy.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.fetchSaved(token: String) {
    val r = Api.savedPlaces(token)
    _state.update {
        it.copy(
            saved = (r as? Api.Result.Ok)?.data?.places ?: it.saved,
            savedBusy = false,
        )
    }
}
