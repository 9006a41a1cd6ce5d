package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api

import kotlinx.coroutines.flow.update

internal suspend fun createSupport(token: String, orderId: Int?, model: AppViewModel) {
    // Both branches clear supportBusy, so the busy state ends whether the request succeeds or
    // fails.
    when (val r = Api.newSupport(token, orderId)) {
        is Api.Result.Ok -> model._state.update {
            with(model) { it.withSupport(r.data) }.copy(
                supportBusy = false
            )
        }
        is Api.Result.Err -> model._state.update { it.copy(error = r.message, supportBusy = false) }
    }
}
