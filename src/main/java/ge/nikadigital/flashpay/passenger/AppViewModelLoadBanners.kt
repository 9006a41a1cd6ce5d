/*
 * Fetches banners and replaces the banner list in state only on success; an error leaves the old
 * banners untouched.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadBannersRequest(token: String) {
    (Api.banners(token) as? Api.Result.Ok)?.let {
        _state.update { s -> s.copy(banners = it.data.banners) }
    }
}
