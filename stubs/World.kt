/*
 * Part of the stand-in for the ride company's passenger backend (see Backend.kt): the state it
 * holds in memory, its Batumi places, tariffs and the geometry it computes with. Not the app's code.
 */
package ge.nikadigital.flashpay.passenger.stubs

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

class Passenger(val id: String, val phone: String, val referralCode: String) {
    var name = ""
    var bonus = 0.0
    var wallet = 0.0
    var corporate: Corporate? = null
    var referredBy: String? = null
    var invited = 0
    val pushTokens = LinkedHashSet<String>()
    val cards = ArrayList<Card>()
    val saved = ArrayList<Saved>()
    /** Wallet movements, oldest first. */
    val walletItems = ArrayList<WalletMove>()
    var support: Ticket? = null
}

class Corporate(val id: Int, val name: String, var balance: Double)
class Card(val id: Int, val mask: String, val brand: String)
class Saved(val id: String, val kind: String, val label: String, val address: String, val lat: Double, val lng: Double)
class WalletMove(val id: Long, val type: String, val label: String, val amount: Double, val balanceAfter: Double, val note: String?, val at: Long)
class Point(val address: String, val lat: Double, val lng: Double)
class Rating(val stars: Int, val tags: List<String>, val comment: String?)
/** A chat or support line; sender is "passenger", "driver" or "support". */
class Line(val id: Int, val sender: String, val body: String, val at: Long)
class Ticket(val orderId: Int?) {
    var status = "open"
    val lines = ArrayList<Line>()
}

class Driver(val name: String, val phone: String, val car: String, val color: String, val plate: String, val rating: Double) {
    var lat = 0.0
    var lng = 0.0
    var heading = 0.0
    var eta = 0
}

class Order(
    val id: Int, val passengerId: String, val requestId: String, val from: Point, val to: Point,
    val carClass: String, val payment: String, val distanceKm: Double, val durationMin: Int,
    val fare: Double, val discount: Double, val bonusUsed: Double,
    val route: List<Pair<Double, Double>>, val createdAt: Long,
) {
    val price: Double get() = r2(fare - discount - bonusUsed)
    /** searching, assigned, arrived, on_the_way while active; done, cancelled, expired at the end. */
    var status = "searching"
    var step = 0
    /** "none" (cash, wallet, corporate), "pending", "paid" or "failed" (card). */
    var paymentStatus = "none"
    var paymentUrl: String? = null
    var driver: Driver? = null
    var doneAt: Long? = null
    var cancelledAt: Long? = null
    var cancelReason: String? = null
    var rating: Rating? = null
    val chat = ArrayList<Line>()
    var chatRead = 0
    val active: Boolean get() = status in ACTIVE
}

val ACTIVE = setOf("searching", "assigned", "arrived", "on_the_way")

class Place(val id: String, val name: String, val latin: String, val lat: Double, val lng: Double, val kind: String = "place")

/** Real Batumi places, approximate coordinates; searched by Georgian or Latin name. */
val PLACES = listOf(
    Place("bt1", "ბათუმის ბულვარი", "Batumi Boulevard", 41.6483, 41.6266),
    Place("bt2", "ძველი ბულვარი", "Old Boulevard", 41.6540, 41.6350),
    Place("bt3", "ევროპის მოედანი", "Europe Square, Medea monument", 41.6516, 41.6394),
    Place("bt4", "პიაცა", "Piazza", 41.6505, 41.6372),
    Place("bt5", "ანბანის კოშკი", "Alphabet Tower", 41.6562, 41.6392),
    Place("bt6", "ალი და ნინო", "Ali and Nino", 41.6555, 41.6399),
    Place("bt7", "ჭაჭის კოშკი", "Chacha Tower", 41.6520, 41.6412),
    Place("bt8", "ბათუმის საზღვაო პორტი", "Batumi Sea Port", 41.6485, 41.6470),
    Place("bt9", "ბათუმის ცენტრალური სადგური", "Batumi Central Station", 41.6393, 41.6582, "station"),
    Place("bt10", "ბათუმის საერთაშორისო აეროპორტი", "Batumi International Airport", 41.6103, 41.5997, "airport"),
    Place("bt11", "დელფინარიუმი", "Dolphinarium", 41.6437, 41.6267),
    Place("bt12", "6 მაისის პარკი", "6 May Park", 41.6425, 41.6240),
    Place("bt13", "ბოტანიკური ბაღი (მწვანე კონცხი)", "Batumi Botanical Garden, Green Cape", 41.6944, 41.7089),
    Place("bt14", "არგოს საბაგირო", "Argo Cable Car", 41.6466, 41.6440),
)

/** A point farther than this from every place can't be reached; the city speed is 25 km/h. */
const val REACH_M = 1500.0
const val CITY_M_PER_MIN = 25_000.0 / 60

class Tariff(val id: String, val label: String, val hint: String, val base: Double, val perKm: Double, val perMin: Double, val min: Double) {
    fun price(km: Double, minutes: Int) = r1(max(min, base + perKm * km + perMin * minutes))
}

val TARIFFS = listOf(
    Tariff("econom", "ეკონომი", "ყოველდღიური მგზავრობა", 2.0, 0.8, 0.15, 4.0),
    Tariff("comfort", "კომფორტი", "ახალი, ფართო მანქანა", 3.0, 1.0, 0.2, 6.0),
    Tariff("comfort_plus", "კომფორტი+", "პრემიუმ მანქანა", 4.0, 1.3, 0.25, 8.0),
    Tariff("minivan", "მინივენი", "6 მგზავრამდე", 5.0, 1.5, 0.3, 10.0),
)

/** Promo codes: a fixed amount in GEL, or a share of the fare when below 1. */
val PROMOS = mapOf("WELCOME" to 5.0, "HALF" to 0.5, "BATUMI10" to 0.1)

fun r1(x: Double) = (x * 10).roundToLong() / 10.0
fun r2(x: Double) = (x * 100).roundToLong() / 100.0

/** Great-circle distance in metres. */
fun meters(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val p1 = aLat * PI / 180; val p2 = bLat * PI / 180; val dl = (bLng - aLng) * PI / 180
    val h = sin((p2 - p1) / 2).let { it * it } + cos(p1) * cos(p2) * sin(dl / 2).let { it * it }
    return 2 * 6_371_000.0 * asin(sqrt(h))
}

/** Compass bearing in degrees from a to b. */
fun bearing(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val p1 = aLat * PI / 180; val p2 = bLat * PI / 180; val dl = (bLng - aLng) * PI / 180
    val y = sin(dl) * cos(p2); val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
    return r1((atan2(y, x) * 180 / PI + 360) % 360)
}

/** The point [m] metres from (lat, lng) towards [deg]. */
fun move(lat: Double, lng: Double, m: Double, deg: Double): Pair<Double, Double> {
    val a = deg * PI / 180
    return lat + m * cos(a) / 111_320.0 to lng + m * sin(a) / (111_320.0 * cos(lat * PI / 180))
}

fun minutes(m: Double) = max(1, Math.ceil(m / CITY_M_PER_MIN).toInt())

fun nearestPlace(lat: Double, lng: Double) = PLACES.minBy { meters(lat, lng, it.lat, it.lng) }

fun reachable(lat: Double, lng: Double) = nearestPlace(lat, lng).let { meters(lat, lng, it.lat, it.lng) <= REACH_M }

/** The route: a straight line cut into [n] legs. */
fun route(a: Point, b: Point, n: Int = 6) =
    (0..n).map { a.lat + (b.lat - a.lat) * it / n to a.lng + (b.lng - a.lng) * it / n }

/** Google's encoded polyline format at 1e-5 degrees. */
fun encodePolyline(points: List<Pair<Double, Double>>): String {
    val sb = StringBuilder()
    var pLat = 0L; var pLng = 0L
    fun put(d: Long) {
        var v = if (d < 0) (d shl 1).inv() else d shl 1
        while (v >= 0x20) { sb.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
        sb.append((v + 63).toInt().toChar())
    }
    for ((la, ln) in points) {
        val lat = (la * 1e5).roundToLong(); val lng = (ln * 1e5).roundToLong()
        put(lat - pLat); put(lng - pLng); pLat = lat; pLng = lng
    }
    return sb.toString()
}
