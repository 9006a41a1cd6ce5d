package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.addCardRequest(token: String) {
    when (val r = Api.addCard(token)) {
        is Api.Result.Ok -> {
            // The card page goes to openUrl, which MainActivity opens, before polling starts.
            _state.update { it.copy(openUrl = r.data.payment_url) }
            pollCardsUntilAdded()
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, addingCard = false) }
    }
}
