package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

/** A successful phone submit moves to the code screen; retry_after starts the resend cooldown. */
internal suspend fun AppViewModel.sendCodeRequest(state: AppState) {
    // A successful send always starts a fixed 60-second cooldown; a failure starts one only when
    // the server returns retryAfter.
    when (val r = Api.requestCode(state.fullPhone)) {
        is Api.Result.Ok -> {
            _state.update {
                it.copy(screen = Screen.Code, devCode = r.data.dev_code, code = "", busy = false)
            }
            startResendTimer(AppViewModel.RESEND_SEC)
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, busy = false) }
            .also { r.retryAfter?.let { startResendTimer(it) } }
    }
}
