package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import ge.nikadigital.flashpay.passenger.data.Suggestion

import java.util.UUID

import kotlinx.coroutines.flow.update

internal suspend fun pickSuggestion(token: String, suggestion: Suggestion, model: AppViewModel) {
    // The search session token is rotated after each place-detail call.
    val r = Api.placeDetail(token, suggestion.place_id, model.searchSession)
    // The session is rotated even when the detail call failed.
    model.searchSession = UUID.randomUUID().toString()
    // A failed call and a reply without a place both end in the error below.
    val pt = (r as? Api.Result.Ok)?.data?.place
    if (pt == null) {
        model._state.update { it.copy(busy = false, error = "მისამართი ვერ დაზუსტდა") }
        return
    }
    // Any searchFor other than Origin is handled as a destination pick.
    if (model._state.value.searchFor != SearchFor.Origin) {
        // Destination chosen → recompute the quote for this route & show it.
        model._state.update {
            // The old quote is cleared so the Quote screen never shows the previous route's price.
            it.copy(
                screen = Screen.Quote,
                busy = false,
                destination = pt,
                quote = null,
            )
        }
        model.loadQuote()
    } else {
        // Pickup chosen → go on to searching for the destination.
        model._state.update {
            // Switching searchFor to Destination makes the next pick fill the destination.
            it.copy(
                screen = it.searchBack,
                busy = false,
                pickLat = pt.lat, pickLng = pt.lng, pickAddress = pt.address,
                noFix = false,
                query = "", searchFor = SearchFor.Destination, suggestions = emptyList(),
            )
        }
        model.loadNearby(withEta = true)
    }
}
