/*
 * Serializable record of an id, name and balance; fields missing from the input take their
 * declared defaults.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class MeCorporate(val id: Int = 0, val name: String = "", val balance: Double = 0.0)
