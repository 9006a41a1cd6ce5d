/*
 * Fetches chat messages newer than lastMsgId, appends them to the existing ones in state, and
 * clears chatLoading in every branch.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadChatRequest(token: String, orderId: Int) {
    when (val r = Api.chatMessages(token, orderId, lastMsgId)) {
        is Api.Result.Ok -> {
            val msgs = r.data.messages
            if (msgs.isNotEmpty()) {
                // The last message's id becomes the cursor for the next call, so the returned list
                // is taken as ordered oldest to newest.
                lastMsgId = msgs.last().id
                _state.update { s ->
                    s.copy(
                        chatMessages = s.chatMessages + msgs,
                        chatLoading = false,
                    )
                }
            } else {
                _state.update { it.copy(chatLoading = false) }
            }
        }
        is Api.Result.Err -> _state.update { it.copy(chatLoading = false) }
    }
}
