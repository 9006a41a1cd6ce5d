/*
 * Wraps the banner list; a missing banners key decodes as empty.
 */
package ge.nikadigital.flashpay.passenger.data

import kotlinx.serialization.Serializable

@Serializable
data class BannersResponse(val banners: List<Banner> = emptyList())
