/*
 * Stores wallet balance and items together on success; a failed call leaves both untouched and
 * sets no error.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.fetchWallet(token: String) {
    (Api.wallet(token) as? Api.Result.Ok)?.let { r ->
        _state.update { it.copy(walletBalance = r.data.balance, walletItems = r.data.items) }
    }
}
