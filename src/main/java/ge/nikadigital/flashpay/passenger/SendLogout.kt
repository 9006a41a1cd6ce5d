/*
 * Sends a logout request for the token and ignores the result.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.Api

internal suspend fun sendLogout(token: String) {
    Api.logout(token)
}
