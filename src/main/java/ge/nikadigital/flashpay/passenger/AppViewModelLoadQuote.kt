/*
 * Requests a fare quote from the pickup to the given destination and stores it, or records only
 * the error message on failure.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import ge.nikadigital.flashpay.passenger.data.PlacePoint
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.doLoadQuote(token: String, state: AppState, to: PlacePoint) {
    // Pickup coordinates come from the state snapshot passed in, not from the current _state
    // value.
    when (val r = Api.quote(token, state.pickLat to state.pickLng, to.lat to to.lng)) {
        is Api.Result.Ok -> _state.update { s ->
            val q = r.data
            val ids = q.classesOrOne().map { it.id }
            // Keep the chosen class only if the new quote still offers it
            s.copy(error = null, quote = q, carClass = if (s.carClass in ids) s.carClass else "")
        }
        is Api.Result.Err -> _state.update {
            // The previous quote stays in state after an error.
            it.copy(error = r.message)
        }
    }
}
