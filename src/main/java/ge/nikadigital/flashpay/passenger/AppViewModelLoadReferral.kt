/*
 * Stores referral data on success; a failed call is ignored and leaves state unchanged.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.fetchReferral(token: String) {
    (Api.referral(token) as? Api.Result.Ok)?.let { r ->
        _state.update { it.copy(referral = r.data) }
    }
}
