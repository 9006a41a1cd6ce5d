/*
 * Passes the token and optional id straight to settle, adding nothing.
 */
package ge.nikadigital.flashpay.passenger

internal suspend fun AppViewModel.startPollingSettle(token: String, id: Int?) {
    settle(token, id)
}
