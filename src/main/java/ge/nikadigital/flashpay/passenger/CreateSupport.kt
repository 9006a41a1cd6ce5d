package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api

import kotlinx.coroutines.flow.update

private suspend fun createSupport(token: String, orderId: Int?, model: AppViewModel) {
    // Both branches clear supportLoading, so the spinner stops whether the request succeeds or
    // fails.
    when (val r = Api.newSupport(token, orderId)) {
        is Api.Result.Ok -> model._state.update {
            model.withSupport(it, r.data).copy(
                supportLoading = false
            )
        }
        is Api.Result.Err -> model._state.update { it.copy(toast = r.message, supportLoading = false) }
    }
}
