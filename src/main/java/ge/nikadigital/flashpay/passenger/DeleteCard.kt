package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api

private suspend fun deleteCard(token: String, id: Int, model: AppViewModel) {
    Api.removeCard(token, id)
    // The list reloads even when removal failed.
    model.loadCards()
}
