/*
 * Serializable result with one ok flag, which decodes as false when the field is absent.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = false)
