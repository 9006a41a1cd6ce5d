package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/** The top-up reply: the payment page that credits the wallet; null when the key is absent. */
@Serializable
data class WalletTopupResponse(val payment_url: String? = null)
