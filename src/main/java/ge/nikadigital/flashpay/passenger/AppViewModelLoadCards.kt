/*
 * Fetches the card list and replaces it in state on success; a failed call changes nothing.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadCardsRequest(token: String) {
    (Api.listCards(token) as? Api.Result.Ok)?.let { r ->
        _state.update { it.copy(cards = r.data.cards) }
    }
}
