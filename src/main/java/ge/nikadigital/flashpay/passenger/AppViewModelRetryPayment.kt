/*
 * Asks the server for a fresh payment URL and stores it, clearing any earlier error; a failure
 * keeps the previous URL and shows the message.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

/** Requests a new payment URL for the order. */
internal suspend fun AppViewModel.retryPaymentRequest(token: String) {
    when (val r = Api.retryPayment(token)) {
        is Api.Result.Ok -> _state.update { it.copy(error = null, paymentUrl = r.data.payment_url) }
        is Api.Result.Err -> _state.update { it.copy(error = r.message) }
    }
}
