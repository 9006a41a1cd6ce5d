/*
 * Fetches order history and writes it into shared state in one update, always clearing
 * historyBusy.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.fetchHistory(token: String) {
    val r = Api.history(token)
    _state.update {
        // A failed call keeps the old list, while success resets error to null.
        it.copy(
            history = (r as? Api.Result.Ok)?.data?.orders ?: it.history,
            error = (r as? Api.Result.Err)?.message,
            historyBusy = false,
        )
    }
}
