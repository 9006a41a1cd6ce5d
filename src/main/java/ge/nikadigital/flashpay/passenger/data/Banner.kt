/*
 * Serializable banner record; its snake_case property names are used directly as JSON keys.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes.
 */
@Serializable
data class Banner(
    val id: Int = 0,
    val kind: String = "banner",
    val image_url: String? = null,
    val title: String = "",
    val description: String? = null,
    val button_text: String? = null,
    val deep_link: String? = null
)
