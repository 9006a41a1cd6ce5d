package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.addCardRequest(token: String) {
    when (val r = Api.addCard(token)) {
        is Api.Result.Ok -> {
            // Store the payment URL before polling, because polling suspends this call until it
            // finishes.
            _state.update { it.copy(paymentUrl = r.data.payment_url) }
            pollCardsUntilAdded()
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message) }
    }
}
