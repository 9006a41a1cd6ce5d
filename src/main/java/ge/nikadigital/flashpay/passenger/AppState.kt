/*
 * Holds the whole passenger app's UI state in one immutable data class whose constructor defaults
 * give the starting state. The fields are grouped by flow: sign-in, pickup map, place search, ride
 * options and payment, the active order and its chat, support, menu lists and rating. Being a data
 * class, a changed state is a copy with some fields replaced, never an in-place edit. The pickup
 * point starts at the BATUMI pair, using its first value as latitude and its second as longitude.
 * The computed members at the end derive readiness flags and the chosen car class from the raw
 * fields, so they are recomputed on every read.
 */
package ge.nikadigital.flashpay.passenger

import ge.nikadigital.flashpay.passenger.data.BATUMI
import ge.nikadigital.flashpay.passenger.data.Banner
import ge.nikadigital.flashpay.passenger.data.Car
import ge.nikadigital.flashpay.passenger.data.ChatMessage
import ge.nikadigital.flashpay.passenger.data.ClassQuote
import ge.nikadigital.flashpay.passenger.data.HistoryOrder
import ge.nikadigital.flashpay.passenger.data.MeCorporate
import ge.nikadigital.flashpay.passenger.data.OrderDto
import ge.nikadigital.flashpay.passenger.data.PlacePoint
import ge.nikadigital.flashpay.passenger.data.Quote
import ge.nikadigital.flashpay.passenger.data.ReferralInfo
import ge.nikadigital.flashpay.passenger.data.SavedCard
import ge.nikadigital.flashpay.passenger.data.SavedPlace
import ge.nikadigital.flashpay.passenger.data.Suggestion
import ge.nikadigital.flashpay.passenger.data.SupportMessage
import ge.nikadigital.flashpay.passenger.data.SupportOrder
import ge.nikadigital.flashpay.passenger.data.WalletItem

/** All UI state, in one flat immutable class. */
data class AppState(
    val screen: Screen = Screen.Loading,
    val token: String = "", val phone: String = "", val code: String = "",
    val name: String = "",
    val busy: Boolean = false, val error: String? = null,
    val devCode: String? = null, val resendIn: Int = 0,

    // pickup
    val pickLat: Double = BATUMI.first, val pickLng: Double = BATUMI.second,
    val zoom: Int = 16, val pickAddress: String = "", val addressBusy: Boolean = false,
    val noFix: Boolean = false, val accuracyM: Float? = null,
    val pickBlocked: Boolean = false,
    val snapTo: PlacePoint? = null,
    val cars: List<Car> = emptyList(),
    val etaMin: Int? = null,

    // search
    val query: String = "", val searchFor: SearchFor = SearchFor.Destination,
    val searchBack: Screen = Screen.Pickup,
    val suggestions: List<Suggestion> = emptyList(),
    val searching: Boolean = false,
    val destination: PlacePoint? = null,

    // options
    val quote: Quote? = null,
    val carClass: String = "",
    val paymentMethod: String = "cash",
    val promoInput: String = "", val promoDiscount: Double = 0.0, val promoMsg: String? = null,
    val promoBusy: Boolean = false,
    val useBonus: Boolean = false, val bonusBalance: Double = 0.0,
    val walletBalance: Double = 0.0,
    val walletItems: List<WalletItem> = emptyList(),
    val walletBusy: Boolean = false,
    val corporate: MeCorporate? = null,
    val banners: List<Banner> = emptyList(),
    val bannerHidden: Boolean = false,
    val referral: ReferralInfo? = null,
    val referralInput: String = "", val referralMsg: String? = null,
    val referralBusy: Boolean = false,
    val paymentUrl: String? = null,
    val cards: List<SavedCard> = emptyList(),
    val addingCard: Boolean = false,
    val openUrl: String? = null,

    // order
    val order: OrderDto? = null,
    val notice: String? = null,
    val cancelAsking: Boolean = false,
    val deleteAsking: Boolean = false,
    val detailsOpen: Boolean = false,
    val chatMessages: List<ChatMessage> = emptyList(),
    val chatLoading: Boolean = false, val chatBusy: Boolean = false,

    // support
    val supportMessages: List<SupportMessage> = emptyList(),
    val supportStatus: String? = null, val supportOrderId: Int? = null,
    val supportOrders: List<SupportOrder> = emptyList(),
    val supportLoading: Boolean = false, val supportBusy: Boolean = false,
    val supportPhone: String = "",

    // menu
    val menuBack: Screen = Screen.Pickup,
    val history: List<HistoryOrder> = emptyList(),
    val historyBusy: Boolean = false, val historyOpen: Int? = null,
    val saved: List<SavedPlace> = emptyList(),
    val savedBusy: Boolean = false,

    // rating
    val finished: HistoryOrder? = null,
    val stars: Int = 0, val rateTags: Set<String> = emptySet(),
    val rateComment: String = "", val rateSent: Boolean = false,
) {
    // The phone field holds only the local part, so "+995" is prepended on each read; for example,
    // "555123456" becomes "+995555123456".
    val fullPhone get() = "+995" + phone
    // Counts characters only, with no digit check: exactly 9 is ready, so 8 or 10 characters give
    // false.
    val phoneReady get() = phone.length == 9
    // The code is ready only at exactly 6 characters; no other check is made here.
    val codeReady get() = code.length == 6
    // Surrounding spaces are trimmed before counting, so " A " (length 1 after trimming) is not
    // ready, while "Al" is.
    val nameReady get() = name.trim().length >= 2

    // With no quote, this gives an empty list; otherwise it gives whatever list the quote's
    // classesOrOne returns.
    fun classes(): List<ClassQuote> = quote?.classesOrOne() ?: emptyList()
    // Prefers the class whose id equals carClass and otherwise falls back to the first class, for
    // example when the current quote lacks that id. It is null only when classes() is empty, and
    // it calls classes() up to twice.
    fun chosenClass(): ClassQuote? =
        classes().firstOrNull { it.id == carClass } ?: classes().firstOrNull()
}
