package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.topupWalletRequest(token: String, amountGel: Double) {
    when (val r = Api.walletTopup(token, amountGel)) {
        is Api.Result.Ok -> _state.update {
            // Success ends walletBusy and puts payment_url in openUrl in one update, so the page opens.
            it.copy(walletBusy = false, openUrl = r.data.payment_url)
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, walletBusy = false) }
    }
}
