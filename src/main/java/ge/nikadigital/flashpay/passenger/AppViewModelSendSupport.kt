package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendSupportMessage(token: String, body: String) {
    // Both outcomes clear supportBusy, so the sending flag never stays set after a reply.
    when (val r = Api.sendSupport(token, body)) {
        is Api.Result.Ok ->
            _state.update { it.withSupport(r.data).copy(supportBusy = false) }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, supportBusy = false) }
    }
}
