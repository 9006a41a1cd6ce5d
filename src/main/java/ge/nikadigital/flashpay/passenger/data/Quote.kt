/*
 * Serializable trip quote: overall figures plus per-class quotes.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    val distance_km: Double = 0.0,
    val duration_min: Int = 0,
    val price: Double = 0.0,
    val classes: List<ClassQuote> = emptyList()
) {
    /**
     * With no class quotes, returns one econom entry at the overall price, so the list is never
     * empty.
     */
    fun classesOrOne(): List<ClassQuote> =
        if (classes.isEmpty()) listOf(ClassQuote("econom", "ტაქსი", price = price)) else classes
}
