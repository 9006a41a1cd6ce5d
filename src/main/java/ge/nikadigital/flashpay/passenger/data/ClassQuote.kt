/*
 * A serializable priced class option, with defaults for every field.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to these defaults; only image may be null.
 */
@Serializable
data class ClassQuote(
    val id: String = "econom",
    val label: String = "",
    val hint: String = "",
    val image: String? = null,
    val price: Double = 0.0,
)
