package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.topupWallet(token: String, amountGel: Double) {
    when (val r = Api.walletTopup(token, amountGel)) {
        is Api.Result.Ok -> _state.update {
            // Success clears showTopup and stores payment_url in one update; on failure showTopup
            // keeps its value.
            it.copy(showTopup = false, topupLoading = false, paymentUrl = r.data.payment_url)
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, topupLoading = false) }
    }
}
