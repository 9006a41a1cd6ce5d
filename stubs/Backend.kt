/*
 * Stand-in for the ride company's passenger backend, which can't be had here. It serves under
 * /api/p the paths, methods and JSON fields of the app's data/Api, the map image (/api/p/map) and
 * the payment pages its payment links point to (/pay/<id>: standing in for the bank's page, opening
 * one adds the card, credits the top-up or marks the order paid; billing is not rebuilt). Answers
 * are computed from the in-memory state (World.kt) and the request; errors are
 * {"error", "code", "retry_after"}. JDK HttpServer + kotlinx-serialization-json only.
 *
 *   val b = Backend().start()   // 127.0.0.1, ephemeral port (Backend(port) to choose one)
 *   System.setProperty("flashpay.api", b.base)   // "http://127.0.0.1:PORT/api/p"
 *   b.stop()
 * Read: b.passenger(phone), b.orders, b.order(id), b.codeFor(phone) (live objects).
 * Fixtures: b.clock (ms; move it past the 60 s code window), b.signIn(phone, name) -> token,
 *   b.makeCorporate(phone), b.addFinishedRide(phone, ...) -> done unrated Order,
 *   b.endOrder(id, "done" | "cancelled" | "expired"), b.failPayment(id); Passenger's vars.
 * Each GET /orders moves the active order one step: searching -> assigned (driver 700 m from the
 * pickup) -> arrived -> on_the_way (1/3 of the route) -> on_the_way (2/3) -> done ({"order": null}).
 */
package ge.nikadigital.flashpay.passenger.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.min
import kotlinx.serialization.json.*

class Backend(private val port: Int = 0) {
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val root: String get() = "http://127.0.0.1:${server!!.address.port}"
    val base: String get() = "$root/api/p"

    private val lock = Any()
    private val rnd = SecureRandom()
    private val byId = LinkedHashMap<String, Passenger>()
    private val tokens = HashMap<String, String>()
    private val codes = HashMap<String, Code>()
    private val all = ArrayList<Order>()
    private val pages = HashMap<String, Pay>()
    private var seq = 0

    private class Code(var code: String?, val sentAt: Long)
    private class Pay(val kind: String, val passengerId: String, val orderId: Int = 0, val amount: Double = 0.0) { var used = false }
    private class Fail(val status: Int, val code: String, msg: String, val retryAfter: Int? = null) : Exception(msg)

    fun start(): Backend {
        System.setProperty("java.awt.headless", "true")
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { serve(it) }
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow(); server = null
    }

    val orders: List<Order> get() = synchronized(lock) { all.toList() }
    fun passenger(phone: String): Passenger? = synchronized(lock) { byId.values.find { it.phone == phone } }
    fun order(id: Int): Order? = synchronized(lock) { all.find { it.id == id } }
    fun codeFor(phone: String): String? = synchronized(lock) { codes[phone]?.code }

    /** Makes (or finds) the passenger with this phone, names it when [name] is given, returns a live token. */
    fun signIn(phone: String, name: String = ""): String = synchronized(lock) {
        val p = byPhone(phone)
        if (name.isNotBlank()) p.name = name
        UUID.randomUUID().toString().also { tokens[it] = p.id }
    }

    fun makeCorporate(phone: String, name: String = "შპს ბათუმი ლოჯისტიკა", balance: Double = 200.0): Unit =
        synchronized(lock) { byPhone(phone).corporate = Corporate(next(), name, balance) }

    fun addFinishedRide(phone: String, from: Place = PLACES[2], to: Place = PLACES[9], price: Double = 12.5, doneAt: Long = clock()): Order = synchronized(lock) {
        val a = Point(from.name, from.lat, from.lng); val b = Point(to.name, to.lat, to.lng)
        val m = meters(a.lat, a.lng, b.lat, b.lng)
        Order(next(), byPhone(phone).id, "", a, b, "econom", "cash", r2(m / 1000), minutes(m), price, 0.0, 0.0, route(a, b), doneAt - 1_200_000).also {
            it.driver = driverFor(it); it.status = "done"; it.doneAt = doneAt; it.step = 5; all += it
        }
    }

    fun endOrder(id: Int, status: String): Unit = synchronized(lock) { end(all.first { it.id == id }, status) }
    fun failPayment(id: Int): Unit = synchronized(lock) { all.first { it.id == id }.paymentStatus = "failed" }

    // --- HTTP ---
    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (path.startsWith("/pay/")) {
                val (status, msg) = synchronized(lock) { payPage(path.removePrefix("/pay/")) }
                val html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>გადახდა</title></head><body><h2>$msg</h2><p>დაბრუნდით აპლიკაციაში.</p></body></html>"
                return send(ex, status, "text/html; charset=utf-8", html.toByteArray())
            }
            val (status, out) = try {
                if (!path.startsWith("/api/p/")) throw notFound()
                val body = if (text.isBlank()) JsonObject(emptyMap())
                else runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { throw bad() }
                val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                200 to synchronized(lock) { route(ex.requestMethod, path.removePrefix("/api/p"), q, body, bearer) }
            } catch (f: Fail) {
                f.status to jo("error" to f.message, "code" to f.code, "retry_after" to f.retryAfter)
            }
            if (out is ByteArray) send(ex, status, "image/png", out)
            else send(ex, status, "application/json; charset=utf-8", out.toString().toByteArray())
        } catch (e: Exception) {
            runCatching { send(ex, 500, "application/json", jo("error" to "სერვერის შეცდომა", "code" to "server_error").toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(m: String, p: String, q: Map<String, String>, b: JsonObject, bearer: String?): Any {
        if ("$m $p" == "POST /auth/request-code") return requestCode(b.s("phone").orEmpty().trim())
        if ("$m $p" == "POST /auth/verify-code") return verifyCode(b.s("phone").orEmpty().trim(), b.s("code").orEmpty().trim())
        val me = bearer?.let { tokens[it] }?.let { byId[it] } ?: throw Fail(401, "unauthorized", "საჭიროა ავტორიზაცია")
        Regex("/cards/(\\d{1,9})").matchEntire(p)?.let {
            if (m == "DELETE") return if (me.cards.removeIf { c -> c.id == it.groupValues[1].toInt() }) ok() else throw notFound()
        }
        Regex("/orders/(\\d{1,9})/messages").matchEntire(p)?.let {
            val o = all.find { o -> o.id == it.groupValues[1].toInt() && o.passengerId == me.id } ?: throw notFound()
            if (m == "GET") return chat(o, q["since"]?.toIntOrNull() ?: 0)
            if (m == "POST") return sendChat(o, b.s("body").orEmpty().trim())
        }
        return when ("$m $p") {
            "POST /auth/logout" -> { tokens.remove(bearer); ok() }
            "GET /me" -> jo(
                "id" to me.id, "phone" to me.phone, "name" to me.name, "needs_name" to me.name.isBlank(),
                "support_phone" to "+995422200200", "bonus_balance" to r2(me.bonus), "wallet_balance" to r2(me.wallet),
                "corporate" to me.corporate?.let { jo("id" to it.id, "name" to it.name, "balance" to r2(it.balance)) })
            "POST /me" -> {
                val name = b.s("name").orEmpty().trim()
                if (name.count { it.isLetter() } < 2) throw Fail(400, "bad_name", "სახელი ძალიან მოკლეა")
                me.name = name.take(40); jo("name" to me.name)
            }
            "DELETE /me" -> {
                all.filter { it.passengerId == me.id }.forEach { end(it, "cancelled") }
                tokens.values.removeAll { it == me.id }; byId.remove(me.id); ok()
            }
            "POST /push" -> { me.pushTokens += need(b.s("token")); ok() }
            "POST /push/remove" -> { me.pushTokens -= need(b.s("token")); ok() }
            "GET /cards" -> jo("cards" to me.cards.map { jo("id" to it.id, "mask" to it.mask, "brand" to it.brand) })
            "POST /cards" -> jo("payment_url" to page(Pay("card", me.id)))
            "GET /map" -> map(q)
            "GET /places/reverse" -> {
                val n = nearestPlace(q.dbl("lat"), q.dbl("lng"))
                val far = !reachable(q.dbl("lat"), q.dbl("lng"))
                jo("address" to n.name, "reachable" to !far, "snap" to if (far) jo("address" to n.name, "lat" to n.lat, "lng" to n.lng) else null)
            }
            "GET /places/autocomplete" -> {
                val t = q["q"].orEmpty().trim().lowercase()
                val d = { pl: Place -> meters(q.dbl("lat"), q.dbl("lng"), pl.lat, pl.lng) }
                jo("items" to PLACES.filter { t.isNotEmpty() && (t in it.name.lowercase() || t in it.latin.lowercase()) }.sortedBy(d).map {
                    jo("place_id" to it.id, "main" to it.name, "secondary" to "${it.latin}, ბათუმი", "distance_m" to d(it).toInt(), "kind" to it.kind)
                })
            }
            "GET /places/detail" -> PLACES.find { it.id == q["id"] }?.let { jo("place" to jo("address" to it.name, "lat" to it.lat, "lng" to it.lng)) } ?: throw notFound()
            "GET /places/saved" -> jo("places" to me.saved.map { savedJson(it) })
            "POST /places/saved" -> {
                val kind = b.s("kind")?.trim().orEmpty().ifEmpty { "other" }
                val address = b.s("address")?.trim().orEmpty().ifEmpty { throw bad() }
                val label = b.s("label")?.trim().orEmpty().ifEmpty { mapOf("home" to "სახლი", "work" to "სამსახური")[kind] ?: address }
                if (kind == "home" || kind == "work") me.saved.removeIf { it.kind == kind }
                val s = Saved("s${next()}", kind, label, address, need(b.d("lat")), need(b.d("lng")))
                me.saved += s; jo("place" to savedJson(s))
            }
            "DELETE /places/saved" -> if (me.saved.removeIf { it.id == q["id"] }) ok() else throw notFound()
            "GET /nearby" -> nearby(q.dbl("lat"), q.dbl("lng"), q["eta"] == "1")
            "POST /quote" -> {
                val f = b.obj("from"); val t = b.obj("to")
                val (km, mins) = trip(need(f?.d("lat")), need(f?.d("lng")), need(t?.d("lat")), need(t?.d("lng")))
                jo("distance_km" to km, "duration_min" to mins, "price" to TARIFFS[0].price(km, mins), "classes" to TARIFFS.map {
                    jo("id" to it.id, "label" to it.label, "hint" to it.hint, "image" to null, "price" to it.price(km, mins))
                })
            }
            "GET /orders" -> pollOrder(me)
            "POST /orders" -> createOrder(me, b)
            "POST /orders/cancel" -> {
                val o = active(me) ?: throw Fail(409, "no_order", "აქტიური შეკვეთა არ არის")
                o.cancelReason = b.s("reason"); end(o, "cancelled"); ok()
            }
            "POST /orders/retry-pay" -> {
                val o = active(me)?.takeIf { it.payment == "card" && it.paymentStatus != "paid" } ?: throw Fail(409, "nothing_to_pay", "გადასახდელი არაფერია")
                o.paymentStatus = "pending"; o.paymentUrl = page(Pay("order", me.id, o.id))
                jo("payment_url" to o.paymentUrl)
            }
            "GET /orders/history" -> jo("orders" to history(me).map { historyJson(it) })
            "POST /orders/rate" -> rate(me, b)
            "POST /promo/validate" -> {
                val code = b.s("code").orEmpty().trim().uppercase()
                val fare = b.d("fare") ?: 0.0
                val d = promo(code, fare)
                val reason = if (d == null) "ასეთი პრომოკოდი არ არსებობს" else if (fare <= 0) "ფასი უცნობია" else null
                jo("ok" to (reason == null), "code" to code, "discount" to if (reason == null) d else 0.0, "reason" to reason, "bonus_balance" to r2(me.bonus))
            }
            "GET /banners" -> jo("banners" to if (q["placement"] != "customer_home") emptyList() else listOf(
                jo("id" to 1, "kind" to "banner", "title" to "მოიწვიე მეგობარი", "description" to "ორივე მიიღებთ ${gel(REWARD)} ₾ ბონუსს", "button_text" to "მოწვევა"),
                jo("id" to 2, "kind" to "banner", "title" to "პრომოკოდი WELCOME", "description" to "5 ₾ ფასდაკლება მგზავრობაზე"),
            ))
            "GET /wallet" -> jo("balance" to r2(me.wallet), "items" to me.walletItems.reversed().map {
                jo("id" to it.id, "type" to it.type, "label" to it.label, "amount" to it.amount, "balance_after" to it.balanceAfter, "note" to it.note, "created_at" to ts(it.at))
            })
            "POST /wallet/topup" -> {
                val amount = b.d("amount_gel") ?: 0.0
                if (amount <= 0 || amount > 500) throw Fail(400, "bad_amount", "თანხა უნდა იყოს 0-დან 500 ₾-მდე")
                jo("payment_url" to page(Pay("topup", me.id, amount = r2(amount))))
            }
            "GET /referral" -> jo("enabled" to true, "code" to me.referralCode, "reward_gel" to REWARD, "invited_count" to me.invited,
                "can_enter_code" to (me.referredBy == null), "invite_link" to "$root/r/${me.referralCode}")
            "POST /referral/apply" -> {
                val code = b.s("code").orEmpty().trim().uppercase()
                if (me.referredBy != null) throw Fail(409, "already_applied", "მოწვევის კოდი უკვე გამოიყენეთ")
                if (code == me.referralCode) throw Fail(400, "own_code", "საკუთარ კოდს ვერ გამოიყენებთ")
                val host = byId.values.find { it.referralCode == code } ?: throw Fail(400, "bad_referral", "ასეთი კოდი არ არსებობს")
                me.referredBy = host.id; host.invited++
                me.bonus = r2(me.bonus + REWARD); host.bonus = r2(host.bonus + REWARD)
                jo("ok" to true, "reward_gel" to REWARD)
            }
            "GET /support" -> supportJson(me)
            "POST /support" -> support(me, b)
            else -> throw notFound()
        }
    }

    // --- auth ---
    private fun requestCode(phone: String): JsonObject {
        if (!Regex("\\+995\\d{9}").matches(phone)) throw Fail(400, "bad_phone", "ნომერი არასწორია")
        val now = clock()
        val left = codes[phone]?.let { 60_000 - (now - it.sentAt) } ?: 0
        if (left > 0) ((left + 999) / 1000).toInt().let { throw Fail(429, "too_many", "კოდი უკვე გაიგზავნა, სცადეთ $it წამში", it) }
        val code = "%06d".format(rnd.nextInt(1_000_000))
        codes[phone] = Code(code, now)
        return jo("sent" to true, "dev_code" to code)
    }

    private fun verifyCode(phone: String, code: String): JsonObject {
        val c = codes[phone]?.takeIf { it.code != null && it.code == code } ?: throw Fail(400, "bad_code", "კოდი არასწორია")
        c.code = null
        val p = byPhone(phone)
        val token = UUID.randomUUID().toString()
        tokens[token] = p.id
        return jo("token" to token, "name" to p.name, "needs_name" to p.name.isBlank())
    }

    private fun byPhone(phone: String): Passenger = byId.values.find { it.phone == phone } ?: run {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = "FP" + (1..4).map { abc[rnd.nextInt(abc.length)] }.joinToString("") while (byId.values.any { it.referralCode == code })
        Passenger("p${next()}", phone, code).also { byId[it.id] = it }
    }

    // --- payment pages ---
    private fun page(pay: Pay): String = UUID.randomUUID().toString().replace("-", "").also { pages[it] = pay }.let { "$root/pay/$it" }

    private fun payPage(id: String): Pair<Int, String> {
        val pay = pages[id]
        val p = pay?.let { byId[it.passengerId] } ?: return 404 to "გვერდი ვერ მოიძებნა"
        if (pay.used) return 200 to "უკვე შესრულებულია"
        pay.used = true
        return 200 to when (pay.kind) {
            "card" -> {
                val last4 = "%04d".format((4242 + 1111 * p.cards.size) % 10_000)
                p.cards += Card(next(), "•••• $last4", if (p.cards.size % 2 == 0) "VISA" else "MASTERCARD")
                "ბარათი დამატებულია: •••• $last4"
            }
            "topup" -> {
                p.wallet = r2(p.wallet + pay.amount)
                p.walletItems += WalletMove(next().toLong(), "topup", "შევსება ბარათით", pay.amount, p.wallet, null, clock())
                "საფულე შეივსო: ${gel(pay.amount)} ₾"
            }
            else -> {
                val o = all.find { it.id == pay.orderId } ?: return 404 to "შეკვეთა ვერ მოიძებნა"
                o.paymentStatus = "paid"
                "შეკვეთა #${o.id} გადახდილია: ${gel(o.price)} ₾"
            }
        }
    }

    // --- fleet and orders ---
    private fun nearby(lat: Double, lng: Double, eta: Boolean): JsonObject {
        if (!reachable(lat, lng)) return jo("cars" to emptyList<Any>())
        // Six cars on a spiral around the point, the nearest 450 m away.
        val cars = (0 until 6).map { i -> move(lat, lng, 450.0 + 280 * i, 35.0 + 60 * i) }
        return jo("cars" to cars.mapIndexed { i, c -> jo("lat" to c.first, "lng" to c.second, "heading" to (125.0 + 60 * i) % 360) },
            "eta_min" to if (eta) minutes(450.0) else null)
    }

    private fun trip(aLat: Double, aLng: Double, bLat: Double, bLng: Double) = meters(aLat, aLng, bLat, bLng).let { r2(it / 1000) to minutes(it) }

    private fun active(p: Passenger) = all.find { it.passengerId == p.id && it.active }

    private fun createOrder(p: Passenger, b: JsonObject): JsonObject {
        val rid = b.s("request_id").orEmpty()
        all.find { it.passengerId == p.id && rid.isNotEmpty() && it.requestId == rid }?.let { return orderResponse(it) }
        if (active(p) != null) throw Fail(409, "active_order", "უკვე გაქვთ აქტიური შეკვეთა")
        val from = point(b.obj("from")); val to = point(b.obj("to"))
        if (!reachable(from.lat, from.lng)) throw Fail(400, "unreachable", "აქ მანქანა ვერ მოვა")
        val tariff = TARIFFS.find { it.id == (b.s("car_class") ?: "econom") } ?: throw bad()
        val payment = b.s("payment") ?: "cash"
        if (payment !in listOf("cash", "card", "wallet", "corporate")) throw bad()
        val (km, mins) = trip(from.lat, from.lng, to.lat, to.lng)
        val fare = tariff.price(km, mins)
        val discount = b.s("promo_code")?.let { promo(it, fare) ?: throw Fail(400, "bad_promo", "ასეთი პრომოკოდი არ არსებობს") } ?: 0.0
        val bonus = if (b.b("use_bonus") == true) r2(min(p.bonus, fare - discount)) else 0.0
        val price = r2(fare - discount - bonus)
        val low = Fail(400, "low_balance", "ანგარიშზე საკმარისი თანხა არ არის")
        if (payment == "wallet" && p.wallet < price) throw low
        if (payment == "corporate" && (p.corporate ?: throw Fail(400, "not_corporate", "კორპორატიული ანგარიში არ გაქვთ")).balance < price) throw low
        p.bonus = r2(p.bonus - bonus)
        val o = Order(next(), p.id, rid, from, to, tariff.id, payment, km, mins, fare, discount, bonus, route(from, to), clock())
        if (payment == "card") { o.paymentStatus = "pending"; o.paymentUrl = page(Pay("order", p.id, o.id)) }
        all += o
        return orderResponse(o)
    }

    /** Each poll moves the active order one step; when it ends the answer has no order. */
    private fun pollOrder(p: Passenger): JsonObject {
        val o = active(p) ?: return jo("order" to null)
        val d = o.driver ?: driverFor(o).also { o.driver = it }
        val (pLat, pLng) = o.from.lat to o.from.lng
        when (++o.step) {
            1 -> {
                o.status = "assigned"
                val (la, ln) = move(pLat, pLng, 700.0, 40.0 + o.id % 8 * 45)
                d.lat = la; d.lng = ln; d.heading = bearing(la, ln, pLat, pLng); d.eta = minutes(700.0)
            }
            2 -> { o.status = "arrived"; d.lat = pLat; d.lng = pLng; d.eta = 0 }
            3, 4 -> {
                o.status = "on_the_way"
                val i = o.route.size * (o.step - 2) / 3
                val (la, ln) = o.route[i]; val (nla, nln) = o.route[i + 1]
                d.lat = la; d.lng = ln; d.heading = bearing(la, ln, nla, nln); d.eta = minutes(meters(la, ln, o.to.lat, o.to.lng))
            }
            else -> { end(o, "done"); return jo("order" to null) }
        }
        return orderResponse(o)
    }

    private fun end(o: Order, status: String) {
        if (!o.active) return
        o.status = status
        val p = byId[o.passengerId] ?: return
        if (status != "done") { o.cancelledAt = clock(); p.bonus = r2(p.bonus + o.bonusUsed); return }
        o.doneAt = clock()
        o.driver?.let { it.lat = o.to.lat; it.lng = o.to.lng; it.eta = 0 }
        if (o.payment == "wallet") {
            p.wallet = r2(p.wallet - o.price)
            p.walletItems += WalletMove(next().toLong(), "ride", "მგზავრობა #${o.id}", -o.price, p.wallet, "${o.from.address} → ${o.to.address}", clock())
        }
        if (o.payment == "corporate") p.corporate?.let { it.balance = r2(it.balance - o.price) }
    }

    private fun history(p: Passenger) = all.filter { it.passengerId == p.id && !it.active }.sortedByDescending { it.id }

    private fun rate(p: Passenger, b: JsonObject): JsonObject {
        val o = all.find { it.id == b.i("order_id") && it.passengerId == p.id } ?: throw notFound()
        if (o.status != "done" || o.rating != null) throw Fail(409, "cannot_rate", "ამ მგზავრობას ვეღარ შეაფასებთ")
        val stars = b.i("stars") ?: 0
        if (stars !in 1..5) throw Fail(400, "bad_stars", "შეფასება 1-დან 5-მდეა")
        val tags = (b["tags"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        o.rating = Rating(stars, tags, b.s("comment"))
        return ok()
    }

    private fun driverFor(o: Order): Driver {
        val i = o.id % 5
        val plate = "BT-${"%03d".format(o.id % 1000)}-${"ABCDE"[i]}A"
        return Driver(DRIVERS[i], "+99559900${"%04d".format(o.id % 10_000)}", if (o.carClass == "minivan") "Mercedes-Benz Vito" else CARS[i], COLORS[i], plate, r1(4.5 + i / 10.0))
    }

    // --- chat and support ---
    private fun chat(o: Order, since: Int): JsonObject {
        o.chatRead = maxOf(o.chatRead, o.chat.lastOrNull()?.id ?: 0)
        return jo("messages" to o.chat.filter { it.id > since }.map { lineJson(it) })
    }

    /** The driver answers each line at once, so the next poll of the chat has his reply. */
    private fun sendChat(o: Order, body: String): JsonObject {
        if (body.isEmpty()) throw bad()
        if (!o.active) throw Fail(409, "order_closed", "შეკვეთა დასრულებულია")
        val mine = Line(next(), "passenger", body.take(500), clock())
        o.chat += mine
        o.chatRead = mine.id
        o.driver?.let {
            val reply = when (o.status) { "assigned" -> "გავიგე, ${it.eta} წუთში მოვალ"; "arrived" -> "გავიგე, ადგილზე ვარ და გელოდებით"; else -> "გავიგე 👍" }
            o.chat += Line(next(), "driver", reply, clock())
        }
        return jo("message" to lineJson(mine))
    }

    private fun support(p: Passenger, b: JsonObject): JsonObject {
        when (b.s("action")) {
            "close" -> p.support?.status = "closed"
            "new" -> {
                val id = b.i("order_id")
                val o = id?.let { all.find { o -> o.id == it && o.passengerId == p.id } ?: throw notFound() }
                p.support = Ticket(id).also {
                    it.lines += Line(next(), "support", "გამარჯობა! რით დაგეხმაროთ" + (o?.let { " შეკვეთასთან #${o.id} (${o.from.address} → ${o.to.address})" } ?: "") + "?", clock())
                }
            }
            else -> {
                val body = b.s("body")?.trim().orEmpty().ifEmpty { throw bad() }
                val t = p.support?.takeIf { it.status == "open" } ?: Ticket(null).also { p.support = it }
                t.lines += Line(next(), "passenger", body.take(1000), clock())
                val reply = if (t.orderId != null) "მივიღეთ, შეკვეთა #${t.orderId}-ს ვამოწმებთ და მალე მოგწერთ" else "მივიღეთ, ოპერატორი მალე გიპასუხებთ"
                t.lines += Line(next(), "support", reply, clock())
            }
        }
        return supportJson(p)
    }

    private fun supportJson(p: Passenger) = jo(
        "messages" to p.support?.lines.orEmpty().map { lineJson(it) }, "status" to p.support?.status, "order_id" to p.support?.orderId,
        "recent_orders" to history(p).take(5).map { jo("id" to it.id, "from" to it.from.address, "to" to it.to.address, "price" to it.price, "created_at" to ts(it.createdAt)) },
    )

    // --- map image: a plain background with the centre marked ---
    private fun map(q: Map<String, String>): ByteArray {
        val w = (q["w"]?.toIntOrNull() ?: 640).coerceIn(16, 1280)
        val h = (q["h"]?.toIntOrNull() ?: 400).coerceIn(16, 1280)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0xEDE9DF); g.fillRect(0, 0, w, h)
        g.color = Color(0xFFC400); g.fillOval(w / 2 - 9, h / 2 - 9, 18, 18)
        g.color = Color(0x1B1B1F); g.drawOval(w / 2 - 9, h / 2 - 9, 18, 18)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // --- JSON ---
    private fun orderResponse(o: Order) = jo("order" to orderJson(o), "payment_url" to o.paymentUrl.takeIf { o.paymentStatus == "pending" })

    private fun orderJson(o: Order) = JsonObject(historyJson(o) + jo(
        "car_class_label" to TARIFFS.first { it.id == o.carClass }.label, "payment" to o.payment, "payment_status" to o.paymentStatus,
        "polyline" to encodePolyline(o.route), "car_class" to o.carClass, "chat_unread" to o.chat.count { it.sender == "driver" && it.id > o.chatRead },
        "driver" to o.driver?.let {
            jo("name" to it.name, "phone" to it.phone, "car" to it.car, "color" to it.color, "plate" to it.plate, "car_class" to o.carClass,
                "lat" to it.lat, "lng" to it.lng, "heading" to it.heading, "rating" to it.rating, "eta_min" to it.eta)
        }))

    private fun historyJson(o: Order) = jo(
        "id" to o.id, "status" to o.status, "from" to pointJson(o.from), "to" to pointJson(o.to),
        "distance_km" to o.distanceKm, "duration_min" to o.durationMin, "price" to o.price, "created_at" to ts(o.createdAt),
        "done_at" to o.doneAt?.let { ts(it) }, "cancelled_at" to o.cancelledAt?.let { ts(it) }, "driver_name" to o.driver?.name,
        "can_rate" to (o.status == "done" && o.rating == null), "rated" to (o.rating != null),
    )

    private fun pointJson(p: Point) = jo("address" to p.address, "lat" to p.lat, "lng" to p.lng)
    private fun savedJson(s: Saved) = jo("id" to s.id, "kind" to s.kind, "label" to s.label, "address" to s.address, "lat" to s.lat, "lng" to s.lng)
    private fun lineJson(l: Line) = jo("id" to l.id, "sender" to l.sender, "body" to l.body, "created_at" to ts(l.at))

    private fun point(j: JsonObject?): Point {
        val lat = need(j?.d("lat")); val lng = need(j?.d("lng"))
        return Point(j?.s("address")?.takeIf { it.isNotBlank() } ?: nearestPlace(lat, lng).name, lat, lng)
    }

    private fun next() = ++seq
    private fun ok() = jo("ok" to true)
    private fun notFound() = Fail(404, "not_found", "ვერ მოიძებნა")
    private fun bad() = Fail(400, "bad_request", "არასწორი მოთხოვნა")
    private fun <T> need(v: T?): T = v ?: throw bad()
    private fun ts(ms: Long): String = TS.format(Instant.ofEpochMilli(ms))
    private fun Map<String, String>.dbl(k: String) = need(this[k]?.toDoubleOrNull())
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.d(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
    private fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.obj(k: String) = this[k] as? JsonObject

    private companion object {
        const val REWARD = 3.0
        val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
        val DRIVERS = listOf("გიორგი ბერიძე", "ლევან ტაკიძე", "დავით ბოლქვაძე", "ნიკა ხალვაში", "ზურაბ ცეცხლაძე")
        val CARS = listOf("Toyota Prius", "Hyundai Elantra", "Kia Optima", "Toyota Camry", "Honda Fit")
        val COLORS = listOf("თეთრი", "შავი", "ვერცხლისფერი", "ლურჯი", "ნაცრისფერი")

        fun gel(x: Double) = r2(x).let { if (it % 1 == 0.0) it.toLong().toString() else it.toString() }
        fun promo(code: String, fare: Double) = PROMOS[code.trim().uppercase()]?.let { r2(min(fare, if (it < 1) fare * it else it)) }

        fun j(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map { j(it) })
            else -> error("not JSON: $v")
        }

        fun jo(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
    }
}
