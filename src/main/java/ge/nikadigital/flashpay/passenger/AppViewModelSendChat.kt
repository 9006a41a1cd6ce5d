/*
 * Sends a chat message for an order, then appends the returned message to chatMessages and clears
 * chatBusy, or stores the error.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendChatMessage(token: String, orderId: Int, body: String) {
    when (val r = Api.sendMessage(token, orderId, body)) {
        is Api.Result.Ok -> {
            val m = r.data.message
            _state.update {
                it.copy(
                    chatMessages = if (m != null) it.chatMessages + m else it.chatMessages,
                    chatBusy = false,
                )
            }
            // lastMsgId only grows: at 12, a returned id of 15 sets it to 15, while an id of 9
            // leaves 12.
            if (m != null && m.id > lastMsgId) lastMsgId = m.id
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, chatBusy = false) }
    }
}
