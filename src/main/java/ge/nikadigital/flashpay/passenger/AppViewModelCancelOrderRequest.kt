/*
 * Cancels the active order; success clears busy and calls finish with a message, while failure
 * shows the error and re-reads the order.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.cancelOrderRequest(token: String, reason: String?) {
    when (val r = Api.cancelOrder(token, reason)) {
        is Api.Result.Ok -> { _state.update { it.copy(busy = false) }; finish("შეკვეთა გაუქმდა") }
        is Api.Result.Err -> {
            _state.update { it.copy(busy = false, error = r.message) }
            // refresh order status
            val active = Api.activeOrder(token)
            // A failed active-order fetch or a null order leaves the current order in state
            // unchanged.
            val fresh = (active as? Api.Result.Ok)?.data?.order
            if (fresh != null) _state.update { it.copy(order = fresh) }
        }
    }
}
