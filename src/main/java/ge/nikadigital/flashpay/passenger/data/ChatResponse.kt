package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** messages answers the list call and message the send call; either may be absent. */
@Serializable
data class ChatResponse(
    val messages: List<ChatMessage> = emptyList(),
    val message: ChatMessage? = null,
)
