package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.flow.update

// Promo
internal suspend fun AppViewModel.applyPromoRequest(token: String, code: String, fare: Double) {
    when (val r = Api.validatePromo(token, code, fare)) {
        is Api.Result.Ok -> {
            val data = r.data
            // Both branches clear promoBusy and copy bonus_balance. A rejected code resets
            // promoDiscount to 0.0, so an earlier discount does not stay applied.
            _state.update { s ->
                if (data.ok) s.copy(promoDiscount = data.discount, promoMsg = "✓ −${gel2(data.discount)} ₾", promoBusy = false, bonusBalance = data.bonus_balance)
                else s.copy(promoDiscount = 0.0, promoMsg = data.reason ?: "კოდი არასწორია", promoBusy = false, bonusBalance = data.bonus_balance)
            }
        }
        is Api.Result.Err -> _state.update { it.copy(promoMsg = r.message, promoBusy = false) }
    }
}
