/*
 * Builds an order from the app state and submits it; on success it shows the waiting screen and
 * starts polling, and on failure it clears busy and shows the error.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import ge.nikadigital.flashpay.passenger.data.PlacePoint

import java.util.UUID

import kotlinx.coroutines.flow.update

internal suspend fun placeOrder(state: AppState, token: String, to: PlacePoint, model: AppViewModel) {
    // A blank pickup address falls back to a fixed place name, while the coordinates pass through
    // unchanged.
    val from = PlacePoint(
        state.pickAddress.ifBlank { "ბათუმი" }, state.pickLat, state.pickLng
    )
    val cls    = state.chosenClass()?.id ?: "econom"
    // Blank or whitespace-only promo input sends a null coupon.
    val coupon = state.promoInput.trim().ifBlank { null }
    // new request key for each attempt
    val key = UUID.randomUUID().toString()
    when (val r = Api.createOrder(token, from, to, key, cls, state.paymentMethod, coupon, state.useBonus)) {
        is Api.Result.Ok -> model._state.update {
            it.copy(
                screen        = Screen.Waiting,
                busy          = false,
                order         = r.data.order,
                paymentUrl    = r.data.payment_url,
            )
        }.also { model.startPolling() }
        is Api.Result.Err -> model._state.update { it.copy(busy = false, error = r.message) }
    }
}
