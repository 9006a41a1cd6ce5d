package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import ge.nikadigital.flashpay.passenger.data.HistoryOrder
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendRating(
    token: String,
    order: HistoryOrder,
    s: AppState
) {
    // rateTags is converted to a list for the request.
    when (val r = Api.rate(
        token,
        order.id,
        s.stars,
        s.rateTags.toList(),
        s.rateComment
    )) {
        is Api.Result.Ok -> {
            // rateSent is set only on success, and both paths clear busy before doneWith gets
            // its message.
            _state.update { it.copy(busy = false, rateSent = true) }
            doneWith("გმადლობთ შეფასებისთვის!")
        }
        is Api.Result.Err -> {
            _state.update { it.copy(busy = false) }
            doneWith("შეფასება ვერ გაიგზავნა")
        }
    }
}
