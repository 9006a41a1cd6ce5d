/*
 * Removes a card through the API, then reloads the card list.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api

internal suspend fun deleteCard(token: String, id: Int, model: AppViewModel) {
    Api.removeCard(token, id)
    model.loadCards()
}
