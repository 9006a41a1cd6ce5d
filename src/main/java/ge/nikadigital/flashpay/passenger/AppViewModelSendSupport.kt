package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendSupport(token: String, body: String) {
    // Both outcomes clear supportSending, so the sending flag never stays set after a reply.
    when (val r = Api.sendSupport(token, body)) {
        is Api.Result.Ok ->
            _state.update { it.withSupport(r.data).copy(supportSending = false) }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, supportSending = false) }
    }
}
