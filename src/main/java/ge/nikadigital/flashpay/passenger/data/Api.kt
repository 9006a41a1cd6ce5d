/*
 * Wraps the passenger backend's endpoints as suspend functions, each of which builds a path, an
 * HTTP method and an optional JSON body and passes them to the private request helper. request
 * runs on the IO dispatcher, opens an HttpURLConnection to BASE plus the path, adds the bearer
 * token when one is given, and decodes a 2xx reply with the serializer the caller chose. Error
 * statuses, timeouts, I/O failures and other exceptions come back as Result.Err rather than being
 * thrown, so callers branch on Ok or Err. The only state the calls share is the base address, the
 * timeout and one Json configuration.
 */
package ge.nikadigital.flashpay.passenger.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Api {
    /** The backend's address: the JVM system property "flashpay.api" when set, else the company's. */
    private val BASE = System.getProperty("flashpay.api") ?: "https://api.ridesapp.example/api/p"
    /**
     * Used for both the connect timeout and the read timeout, and the read timeout applies to each
     * blocking read, so a slow request can take longer than 20 seconds in total.
     */
    private const val TIMEOUT_MS = 20_000

    /**
     * Unknown keys in replies are skipped, so extra server fields do not break decoding. With
     * coerceInputValues, a null or unknown enum value for a non-nullable property that has a
     * default is decoded as that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Err.code is either the server's own code, "offline" for network failures, or "server_error".
     * retryAfter is filled only from the retry_after field of a parsed error body.
     */
    sealed interface Result<out T> {
        data class Ok<T>(val data: T) : Result<T>
        data class Err(val code: String, val message: String, val retryAfter: Int? = null) : Result<Nothing>
    }

    /**
     * Sent with a null token, so no Authorization header goes out. The phone travels as a JSON
     * string field.
     */
    suspend fun requestCode(phone: String): Result<SentResponse> =
        request("/auth/request-code", "POST", buildJsonObject { put("phone", phone) }.toString(), null, SentResponse.serializer())

    /**
     * Like requestCode, this call carries no bearer token and returns the server's TokenResponse.
     */
    suspend fun verifyCode(phone: String, code: String): Result<TokenResponse> =
        request("/auth/verify-code", "POST", buildJsonObject { put("phone", phone); put("code", code) }.toString(), null, TokenResponse.serializer())

    suspend fun me(token: String): Result<Me> =
        request("/me", "GET", null, token, Me.serializer())

    suspend fun setName(token: String, name: String): Result<NameResponse> =
        request("/me", "POST", buildJsonObject { put("name", name) }.toString(), token, NameResponse.serializer())

    /**
     * DELETE with a null body, so neither doOutput nor Content-Type is set.
     */
    suspend fun deleteAccount(token: String): Result<OkResponse> =
        request("/me", "DELETE", null, token, OkResponse.serializer())

    suspend fun registerPush(token: String, fcmToken: String): Result<OkResponse> =
        request("/push", "POST", buildJsonObject { put("token", fcmToken) }.toString(), token, OkResponse.serializer())

    suspend fun unregisterPush(token: String, fcmToken: String): Result<OkResponse> =
        request("/push/remove", "POST", buildJsonObject { put("token", fcmToken) }.toString(), token, OkResponse.serializer())

    /**
     * The literal "{}" is a non-null body, so a JSON Content-Type and an empty object are sent
     * even though there are no fields; addCard and retryPayment do the same.
     */
    suspend fun logout(token: String): Result<OkResponse> =
        request("/auth/logout", "POST", "{}", token, OkResponse.serializer())

    // --- Cards ---
    suspend fun listCards(token: String): Result<CardsResponse> =
        request("/cards", "GET", null, token, CardsResponse.serializer())

    suspend fun addCard(token: String): Result<PaymentUrlResponse> =
        request("/cards", "POST", "{}", token, PaymentUrlResponse.serializer())

    /**
     * The Int id goes straight into the path, for example 12 gives "/cards/12".
     */
    suspend fun removeCard(token: String, id: Int): Result<OkResponse> =
        request("/cards/$id", "DELETE", null, token, OkResponse.serializer())

    suspend fun retryPayment(token: String): Result<PaymentUrlResponse> =
        request("/orders/retry-pay", "POST", "{}", token, PaymentUrlResponse.serializer())

    // --- Places ---
    suspend fun reverse(token: String, lat: Double, lng: Double): Result<AddressResponse> =
        request("/places/reverse?lat=$lat&lng=$lng", "GET", null, token, AddressResponse.serializer())

    /**
     * The free-text query is URL-encoded because user input can contain spaces, '&' or non-ASCII
     * letters; URLEncoder turns "Main St" into "Main+St". Coordinates use Double.toString, so 41.7
     * appears as "41.7".
     */
    suspend fun autocomplete(token: String, query: String, session: String, lat: Double, lng: Double): Result<SuggestionsResponse> {
        val q = "/places/autocomplete?q=${URLEncoder.encode(query, "UTF-8")}&session=$session&lat=$lat&lng=$lng"
        return request(q, "GET", null, token, SuggestionsResponse.serializer())
    }

    suspend fun nearby(token: String, lat: Double, lng: Double, eta: Boolean): Result<NearbyResponse> {
        // The eta flag is added only when it is true. For example, lat 41.7, lng 44.8 and eta
        // false give "/nearby?lat=41.7&lng=44.8".
        val q = "/nearby?lat=$lat&lng=$lng" + if (eta) "&eta=1" else ""
        return request(q, "GET", null, token, NearbyResponse.serializer())
    }

    /**
     * The place id is URL-encoded before it is put into the query string.
     */
    suspend fun placeDetail(token: String, id: String, session: String): Result<PlaceResponse> {
        val q = "/places/detail?id=${URLEncoder.encode(id, "UTF-8")}&session=$session"
        return request(q, "GET", null, token, PlaceResponse.serializer())
    }

    // --- Quote / order ---
    suspend fun quote(token: String, from: Pair<Double, Double>, to: Pair<Double, Double>): Result<Quote> {
        // Each Pair is read with first as latitude and second as longitude.
        val body = buildJsonObject {
            put("from", buildJsonObject { put("lat", from.first); put("lng", from.second) })
            put("to", buildJsonObject { put("lat", to.first); put("lng", to.second) })
        }.toString()
        return request("/quote", "POST", body, token, Quote.serializer())
    }

    suspend fun activeOrder(token: String): Result<OrderResponse> =
        request("/orders", "GET", null, token, OrderResponse.serializer())

    suspend fun cancelOrder(token: String, reason: String? = null): Result<OkResponse> {
        // With a null reason the object stays empty and "{}" is posted.
        val body = buildJsonObject {
            if (reason != null) put("reason", reason)
        }.toString()
        return request("/orders/cancel", "POST", body, token, OkResponse.serializer())
    }

    suspend fun createOrder(
        token: String, from: PlacePoint, to: PlacePoint,
        requestId: String, carClass: String,
        payment: String = "cash",
        promoCode: String? = null,
        useBonus: Boolean = false,
    ): Result<OrderResponse> {
        // Both endpoints carry address plus coordinates. requestId is passed through unchanged as
        // request_id.
        val body = buildJsonObject {
            put("from", buildJsonObject { put("address", from.address); put("lat", from.lat); put("lng", from.lng) })
            put("to", buildJsonObject { put("address", to.address); put("lat", to.lat); put("lng", to.lng) })
            put("request_id", requestId)
            put("car_class", carClass)
            put("payment", payment)
            // promo_code is left out when it is null, empty or whitespace only, and use_bonus is
            // sent only when it is true, never as false.
            if (!promoCode.isNullOrBlank()) put("promo_code", promoCode)
            if (useBonus) put("use_bonus", true)
        }.toString()
        return request("/orders", "POST", body, token, OrderResponse.serializer())
    }

    // --- Promo ---
    suspend fun validatePromo(token: String, code: String, fare: Double): Result<PromoValidateResponse> =
        request("/promo/validate", "POST", buildJsonObject { put("code", code); put("fare", fare) }.toString(), token, PromoValidateResponse.serializer())

    // --- Banners ---
    suspend fun banners(token: String): Result<BannersResponse> =
        request("/banners?placement=customer_home", "GET", null, token, BannersResponse.serializer())

    // --- Wallet ---
    suspend fun wallet(token: String): Result<WalletResponse> =
        request("/wallet", "GET", null, token, WalletResponse.serializer())

    /**
     * The amount is sent as a JSON number under amount_gel, for example 5.0 gives
     * {"amount_gel":5.0}.
     */
    suspend fun walletTopup(token: String, amountGel: Double): Result<WalletTopupResponse> =
        request("/wallet/topup", "POST", buildJsonObject { put("amount_gel", amountGel) }.toString(), token, WalletTopupResponse.serializer())

    // --- Referral ---
    suspend fun referral(token: String): Result<ReferralInfo> =
        request("/referral", "GET", null, token, ReferralInfo.serializer())

    suspend fun applyReferral(token: String, code: String): Result<ReferralApplyResponse> =
        request("/referral/apply", "POST", buildJsonObject { put("code", code) }.toString(), token, ReferralApplyResponse.serializer())

    // --- Chat ---
    suspend fun chatMessages(token: String, orderId: Int, since: Int = 0): Result<ChatResponse> =
        request("/orders/$orderId/messages?since=$since", "GET", null, token, ChatResponse.serializer())

    /**
     * The reply is decoded as a ChatResponse, the same type that chatMessages returns.
     */
    suspend fun sendMessage(token: String, orderId: Int, body: String): Result<ChatResponse> =
        request("/orders/$orderId/messages", "POST", buildJsonObject { put("body", body) }.toString(), token, ChatResponse.serializer())

    // --- Support ---
    suspend fun supportThread(token: String): Result<SupportThread> =
        request("/support", "GET", null, token, SupportThread.serializer())

    /**
     * sendSupport, closeSupport and newSupport all POST to "/support". The body tells them apart:
     * a "body" field for a message, or an "action" of "close" or "new".
     */
    suspend fun sendSupport(token: String, body: String): Result<SupportThread> =
        request("/support", "POST", buildJsonObject { put("body", body) }.toString(), token, SupportThread.serializer())

    suspend fun closeSupport(token: String): Result<SupportThread> =
        request("/support", "POST", buildJsonObject { put("action", "close") }.toString(), token, SupportThread.serializer())

    suspend fun newSupport(token: String, orderId: Int? = null): Result<SupportThread> =
        request("/support", "POST", buildJsonObject {
            put("action", "new")
            // order_id is added only when an order is given, so a general thread is
            // {"action":"new"}.
            if (orderId != null) put("order_id", orderId)
        }.toString(), token, SupportThread.serializer())

    // --- History & rating ---
    suspend fun history(token: String): Result<HistoryResponse> =
        request("/orders/history", "GET", null, token, HistoryResponse.serializer())

    /**
     * tags is always sent as an array, and an empty list gives []. comment is left out when it is
     * blank.
     */
    suspend fun rate(token: String, orderId: Int, stars: Int, tags: List<String>, comment: String): Result<OkResponse> {
        val body = buildJsonObject {
            put("order_id", orderId)
            put("stars", stars)
            put("tags", buildJsonArray { tags.forEach { add(it) } })
            if (comment.isNotBlank()) put("comment", comment)
        }.toString()
        return request("/orders/rate", "POST", body, token, OkResponse.serializer())
    }

    // --- Saved places ---
    suspend fun savedPlaces(token: String): Result<SavedPlacesResponse> =
        request("/places/saved", "GET", null, token, SavedPlacesResponse.serializer())

    suspend fun savePlace(token: String, kind: String, label: String, address: String, lat: Double, lng: Double): Result<SavedPlaceResponse> {
        val body = buildJsonObject { put("kind", kind); put("label", label); put("address", address); put("lat", lat); put("lng", lng) }.toString()
        return request("/places/saved", "POST", body, token, SavedPlaceResponse.serializer())
    }

    /**
     * The id goes into the query string, not the path, and is URL-encoded first.
     */
    suspend fun deleteSavedPlace(token: String, id: String): Result<OkResponse> =
        request("/places/saved?id=${URLEncoder.encode(id, "UTF-8")}", "DELETE", null, token, OkResponse.serializer())

    /** Address of the route map image centred on (lat, lng); it is fetched with the bearer token. */
    fun mapUrl(lat: Double, lng: Double, zoom: Int, width: Int, height: Int): String =
        "$BASE/map?lat=$lat&lng=$lng&zoom=$zoom&w=$width&h=$height"

    /**
     * This is the single transport for every endpoint above. It returns Ok only for status
     * 200..299 with a body that decodes, and Err for every other outcome.
     */
    private suspend fun <T> request(
        path: String, method: String, body: String?, token: String?,
        serializer: KSerializer<T>,
    ): Result<T> = withContext(Dispatchers.IO) {
        // Declared outside try so that finally can disconnect even when the failure happens after
        // the connection was opened.
        var conn: HttpURLConnection? = null
        try {
            // openConnection does not connect yet, so the method, timeouts and headers must all be
            // set before the body is written or the status is read.
            conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                // doOutput is needed before outputStream can be used; requests with a null body
                // skip it and send no Content-Type.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            // The body is written as UTF-8 bytes, and use closes the stream, which finishes the
            // request body.
            if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // Reading responseCode sends the request if it has not been sent yet. A network
            // failure here throws an IOException, which the catches below turn into an "offline"
            // result.
            val code = conn.responseCode
            // For error statuses inputStream throws, so errorStream is read instead. errorStream
            // can be null, and then the text is empty and the error-body parse below fails.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code in 200..299) {
                // If a 2xx body does not match the serializer, the exception falls through to the
                // generic catch and becomes "server_error".
                Result.Ok(json.decodeFromString(serializer, text))
            } else {
                // Error bodies that fail to parse fall back to a generic server error
                val err = runCatching { json.decodeFromString(ApiErrorBody.serializer(), text) }.getOrNull()
                // Example: {"code":"rate_limited","error":"","retry_after":30} gives
                // Err("rate_limited", the fixed fallback message, 30), because a blank error text
                // is replaced by the fallback message.
                Result.Err(
                    code = err?.code ?: "server_error",
                    message = err?.error?.takeIf { it.isNotBlank() } ?: "სერვერი ვერ პასუხობს",
                    retryAfter = err?.retry_after,
                )
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // get its own message; both cases use the code "offline".
            Result.Err("offline", "სერვერმა დროზე ვერ უპასუხა", null)
        } catch (e: IOException) {
            Result.Err("offline", "კავშირი ვერ დამყარდა — შეამოწმე ინტერნეტი", null)
        } catch (e: Exception) {
            // Catches anything the I/O catches missed, such as a success body that fails to
            // decode.
            Result.Err("server_error", "მოულოდნელი შეცდომა", null)
        } finally {
            // Runs on every path, including the early exceptions, releasing the connection after
            // each call.
            conn?.disconnect()
        }
    }
}
