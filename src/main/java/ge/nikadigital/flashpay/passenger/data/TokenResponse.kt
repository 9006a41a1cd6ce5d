package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** The verify-code reply: the session token, the stored name and whether a name is still needed. */
@Serializable
data class TokenResponse(
    val token: String = "",
    val name: String = "",
    val needs_name: Boolean = false,
)
