package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

/** Saves the current pickup place under the given kind. */
internal suspend fun AppViewModel.saveCurrentPickupRequest(
    token: String,
    kind: String,
    current: AppState,
) {
    val r = Api.savePlace(token, kind, "", current.pickAddress, current.pickLat, current.pickLng)
    // A failure keeps the existing notice, shows the error and releases the save buttons.
    _state.update {
        it.copy(
            error = (r as? Api.Result.Err)?.message,
            notice = if (r is Api.Result.Ok) "მისამართი შენახულია" else it.notice,
            savedBusy = if (r is Api.Result.Ok) it.savedBusy else false,
        )
    }
    // The saved list reloads only after a successful save.
    if (r is Api.Result.Ok) loadSaved()
}
