/*
 * Keeps the passenger app's whole UI state in one StateFlow and turns user actions into state
 * changes and server calls launched in viewModelScope. Most actions read the current AppState,
 * return early on a blank token or a busy flag, set that flag, then pass a snapshot to a suspend
 * helper that writes results back through _state.update. Each long-running loop has its own Job
 * field: the resend countdown, the car refresh, order polling, chat polling and support polling. A
 * loop is cancelled before it is restarted, and the car, order, chat and support loops end
 * themselves once their screen is left. The token comes from TokenStore in some calls and from the
 * state copy in others, and construction starts a session restore.
 */
package ge.nikadigital.flashpay.passenger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ge.nikadigital.flashpay.passenger.data.Api
import ge.nikadigital.flashpay.passenger.data.BATUMI
import ge.nikadigital.flashpay.passenger.data.Geo
import ge.nikadigital.flashpay.passenger.data.HistoryOrder
import ge.nikadigital.flashpay.passenger.data.Mercator
import ge.nikadigital.flashpay.passenger.data.PlacePoint
import ge.nikadigital.flashpay.passenger.data.SavedPlace
import ge.nikadigital.flashpay.passenger.data.Suggestion
import ge.nikadigital.flashpay.passenger.data.SupportThread
import ge.nikadigital.flashpay.passenger.data.TokenStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Persistent token holder. restore, logout, the card, banner, wallet and referral loaders and
     * saveName read it directly instead of the copy in state.
     */
    internal val tokens = TokenStore(app)

    /**
     * Single writable source of state. Every change goes through update, so concurrent coroutines
     * each apply their copy to the latest value.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * Resend countdown job, replaced by startResendTimer and cancelled by backToPhone.
     */
    internal var ticker: Job? = null
    /**
     * Pending debounced reverse lookup. A new refreshAddress cancels it, so only the latest map
     * center is looked up.
     */
    private var addressJob: Job? = null
    /**
     * Periodic nearby-car refresh loop started by watchCars.
     */
    private var carsJob: Job? = null
    /**
     * Debounced autocomplete request, cancelled on every keystroke.
     */
    private var searchJob: Job? = null
    /**
     * Order polling loop. It is nulled when polling ends so closeChat can tell whether it must
     * restart it.
     */
    private var pollJob: Job? = null

    /**
     * Set once saved places have been requested for the current session.
     */
    internal var savedLoaded = false

    /**
     * Becomes true on the first locate call, so locateIfNeeded looks up the position only once per
     * ViewModel, while locate itself can run again.
     */
    private var located = false

    /**
     * Random id sent with every autocomplete call. It stays the same until reassigned.
     */
    internal var searchSession = UUID.randomUUID().toString()

    init {
        restore()
    }

    /**
     * Without a stored token the phone screen is set synchronously. Otherwise the restore runs in
     * a coroutine, and the screen keeps its AppState default until it finishes.
     */
    private fun restore() {
        val token = tokens.token
        if (token == null) {
            _state.update { it.copy(screen = Screen.Phone) }
            return
        }
        viewModelScope.launch {
            restoreSession(token)
        }
    }

    /**
     * Order matters here. Push registration and the card and banner loads start first, and those
     * loaders read the token from TokenStore, not t. The profile fields are filled next, and a
     * failed me call leaves them as they were. Last comes the landing screen: an active order
     * opens Waiting, then a recent unrated order opens Done, otherwise Pickup.
     */
    internal suspend fun afterLogin(t: String) {
        Push.register(t)
        loadCards()
        loadBanners()
        (Api.me(t) as? Api.Result.Ok)?.data?.let { me ->
            _state.update {
                it.copy(
                    supportPhone = me.support_phone,
                    bonusBalance = me.bonus_balance,
                    walletBalance = me.wallet_balance,
                    corporate = me.corporate,
                )
            }
        }

        // A failed call and an empty answer both give null and fall through to the history check.
        val active = (Api.activeOrder(t) as? Api.Result.Ok)?.data?.order
        if (active != null) {
            _state.update { it.copy(screen = Screen.Waiting, order = active) }
            return
        }

        // შეუფასებელი ბოლო შეკვეთა — 24სთ ფანჯრამდე
        val unrated = (Api.history(t) as? Api.Result.Ok)?.data?.orders
            ?.firstOrNull { it.can_rate && recent(it.done_at) }
        // Example: the first history entry with can_rate set that finished 3 hours ago opens Done
        // with stars reset to 0. A failed history call gives null and opens Pickup.
        _state.update {
            if (unrated != null) it.copy(screen = Screen.Done, finished = unrated, stars = 0)
            else it.copy(screen = Screen.Pickup)
        }
    }

    /**
     * Takes only the first 19 characters, so fractional seconds or a zone suffix are dropped and
     * the rest is read as UTC. Null, blank or unparseable input returns false. With 24 hours the
     * window is 86,400,000 ms. A timestamp in the future gives a negative difference, so it counts
     * as recent.
     */
    private fun recent(doneAt: String?, hours: Int = 24): Boolean {
        if (doneAt.isNullOrBlank()) return false
        val t = runCatching {
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
            f.timeZone = TimeZone.getTimeZone("UTC")
            f.parse(doneAt.take(19))?.time
        }.getOrNull() ?: return false
        return System.currentTimeMillis() - t < hours * 3_600_000L
    }

    // ---- შეყვანა ----
    fun onPhone(v: String) {
        // Keeps digits only, capped at 9. For example, "555 12-34-567" becomes "555123456". Any
        // edit also clears the error.
        _state.update { it.copy(phone = v.filter(Char::isDigit).take(9), error = null) }
    }

    fun onCode(v: String) {
        // Digits only, at most 6, so codeReady can compare lengths.
        _state.update { it.copy(code = v.filter(Char::isDigit).take(6), error = null) }
    }

    fun onName(v: String) {
        // Truncated to 40 characters but not trimmed.
        _state.update { it.copy(name = v.take(40), error = null) }
    }

    fun backToPhone() {
        ticker?.cancel()
        // Clearing the code, devCode and resendIn makes a later return to the code screen start
        // clean.
        _state.update { it.copy(screen = Screen.Phone, code = "", error = null, devCode = null, resendIn = 0) }
    }

    // ---- კოდის მოთხოვნა ----
    fun requestCode() {
        // The snapshot is taken before busy is set, so the helper gets the phone as typed. The
        // busy check stops a double tap from sending two requests.
        val s = _state.value
        if (s.busy || !s.phoneReady) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            sendCodeRequest(s)
        }
    }

    // ---- კოდის შემოწმება ----
    fun verifyCode() {
        // Same guard pattern as requestCode: busy blocks repeats, and the snapshot carries the
        // entered code.
        val s = _state.value
        if (s.busy || !s.codeReady) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            doVerifyCode(s)
        }
    }

    // ---- სახელის შენახვა ----
    fun saveName() {
        val s = _state.value
        // Without a stored token the user is sent back to the phone screen. backToPhone returns
        // Unit, so it can stand in the return.
        val token = tokens.token ?: return backToPhone()
        if (s.busy || !s.nameReady) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            saveNameRequest(token, s)
        }
    }

    fun askDelete() {
        _state.update { it.copy(deleteAsking = true, error = null) }
    }

    fun dismissDelete() {
        _state.update { it.copy(deleteAsking = false) }
    }

    fun deleteAccount() {
        // ifBlank with return leaves the function when the state has no token.
        val token = _state.value.token.ifBlank { return }
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            deleteAccountRequest(token)
        }
    }

    fun logout() {
        val token = tokens.token
        tokens.clear()
        // The state is rebuilt from defaults, keeping only the phone number. The token is cleared
        // before the push removal and the server call, which use the captured copy.
        _state.update { AppState(screen = Screen.Phone, phone = it.phone) }
        // Reset so the next login fetches saved places again.
        savedLoaded = false
        // The push removal and the server logout only happen when a token was stored.
        if (token != null) {
            Push.unregister(token)
            viewModelScope.launch {
                sendLogout(token)
            }
        }
    }

    fun registerPush() {
        // No-op until a token exists.
        val token = tokens.token ?: return
        Push.register(token)
    }

    /**
     * Counts down once a second. The loop rereads state each round, so anything that sets resendIn
     * to 0 ends it, and coerceAtLeast stops it going negative. With 60 it ticks 60 times, roughly
     * one minute. With 0 the loop never runs.
     */
    internal fun startResendTimer(seconds: Int) {
        ticker?.cancel()
        _state.update { it.copy(resendIn = seconds) }
        ticker = viewModelScope.launch {
            while (_state.value.resendIn > 0) {
                delay(1_000)
                _state.update { it.copy(resendIn = (it.resendIn - 1).coerceAtLeast(0)) }
            }
        }
    }

    // ---- მდებარეობა ----
    fun locateIfNeeded() {
        // Only the first call looks up the position. Later calls need locate directly.
        if (located) return
        locate()
    }

    /** ჯერ სწრაფი მდებარეობა, მერე ცოცხალი; ვერცერთი თუ მოიძებნა — ბათუმი. */
    fun locate() {
        // Set before the coroutine starts, so calls made during the lookup don't start a second
        // one.
        located = true
        val app = getApplication<Application>()
        viewModelScope.launch {
            // Cleared when the reverse lookup inside refreshAddress writes its result.
            _state.update { it.copy(addressBusy = true) }
            val fast = Geo.quick(app)
            if (fast != null) {
                _state.update { it.copy(pickLat = fast.lat, pickLng = fast.lng, noFix = false, accuracyM = fast.accuracyM) }
                refreshAddress()
            }
            // The live fix is awaited even after a quick fix and replaces it if it arrives. Both
            // results trigger refreshAddress, whose debounce cancels the first lookup if the
            // second comes within 500 ms.
            val fresh = Geo.live(app)
            when {
                fresh != null -> {
                    _state.update { it.copy(pickLat = fresh.lat, pickLng = fresh.lng, noFix = false, accuracyM = fresh.accuracyM) }
                    refreshAddress()
                }
                // Reached only when both the quick and live lookups fail. The fixed fallback point
                // is then marked noFix.
                fast == null -> {
                    _state.update {
                        it.copy(noFix = true, pickLat = BATUMI.first, pickLng = BATUMI.second, accuracyM = null)
                    }
                    refreshAddress()
                }
            }
        }
    }

    /** რუკა გადაიწია — ცენტრი გადაადგილდება. */
    fun panMap(dx: Float, dy: Float) {
        val s = _state.value
        // Mercator.shift moves the center by the drag offset at the current zoom. The address is
        // not fetched here; panEnded does that once the drag stops. Accuracy and snap are cleared
        // because the point is now chosen by hand.
        val (lat, lng) = Mercator.shift(s.pickLat, s.pickLng, s.zoom, dx.toDouble(), dy.toDouble())
        _state.update { it.copy(pickLat = lat, pickLng = lng, noFix = false, accuracyM = null, snapTo = null) }
    }

    /**
     * One debounced lookup per drag instead of one per move event.
     */
    fun panEnded() = refreshAddress()

    /**
     * Only updates the center and zoom; no address lookup is triggered.
     */
    fun setCenter(lat: Double, lng: Double, zoom: Int) {
        _state.update {
            // An unchanged center returns the same state, so accuracyM and snapTo survive
            // repeated reports of the same position.
            if (it.pickLat == lat && it.pickLng == lng && it.zoom == zoom) it
            else it.copy(pickLat = lat, pickLng = lng, zoom = zoom, noFix = false, accuracyM = null, snapTo = null)
        }
    }

    fun zoomBy(delta: Int) {
        val before = _state.value.zoom
        // Zoom is kept within 12..19. For example, 19 + 1 stays 19, so the value is unchanged and
        // no lookup runs.
        _state.update { it.copy(zoom = (it.zoom + delta).coerceIn(12, 19)) }
        if (_state.value.zoom != before) refreshAddress()
    }

    /** შეუდგეს მიუღწეველზე გამოტანილ ახლო ადგილს. */
    fun moveToSnap() {
        // Without a snap suggestion nothing happens. The suggested address comes with the snap, so
        // only the nearby cars and the ETA are reloaded.
        val p = _state.value.snapTo ?: return
        _state.update {
            it.copy(
                pickLat = p.lat, pickLng = p.lng, pickAddress = p.address,
                noFix = false, accuracyM = null, pickBlocked = false, snapTo = null,
            )
        }
        viewModelScope.launch {
            loadNearby(withEta = true)
        }
    }

    /**
     * The position is read after the delay, so the lookup uses the center where the map settled.
     */
    private fun refreshAddress() {
        val token = _state.value.token.ifBlank { return }
        addressJob?.cancel()
        addressJob = viewModelScope.launch {
            delay(500) // დებაუნსი — ყოველ პატარა გადაწევაზე არ ვითხოვთ
            _state.update { it.copy(addressBusy = true) }
            val s = _state.value
            val geo = (Api.reverse(token, s.pickLat, s.pickLng) as? Api.Result.Ok)?.data
            // The pickup is blocked only when the server calls the point unreachable and offers no
            // snap. A snap goes to snapTo for moveToSnap instead. A failed call keeps the old
            // address and clears both flags.
            _state.update {
                it.copy(
                    pickAddress = geo?.address ?: it.pickAddress,
                    addressBusy = false,
                    pickBlocked = geo != null && !geo.reachable && geo.snap == null,
                    snapTo = geo?.snap,
                )
            }
            // Cars and ETA are refreshed after every address lookup.
            loadNearby(withEta = true)
        }
    }

    /**
     * A failed call leaves cars and ETA untouched. With withEta false the previous ETA is kept,
     * which is how the periodic refresh uses it.
     */
    internal suspend fun loadNearby(withEta: Boolean) {
        val s = _state.value
        val token = s.token.ifBlank { return }
        val n = (Api.nearby(token, s.pickLat, s.pickLng, withEta) as? Api.Result.Ok)?.data
            ?: return
        _state.update {
            it.copy(
                cars = n.cars,
                etaMin = if (withEta) n.eta_min else it.etaMin,
            )
        }
    }

    /**
     * Waits CARS_MS (20 s) before the first refresh, and stops itself once the screen is no longer
     * Pickup.
     */
    fun watchCars() {
        carsJob?.cancel()
        carsJob = viewModelScope.launch {
            while (true) {
                delay(CARS_MS)
                if (_state.value.screen != Screen.Pickup) break
                loadNearby(withEta = false)
            }
        }
    }

    fun stopWatchingCars() {
        carsJob?.cancel(); carsJob = null
    }

    // ---- ძებნა ----
    fun openSearch() {
        // Starts each search empty, in destination mode.
        _state.update { it.copy(screen = Screen.Search, query = "", suggestions = emptyList(), error = null, searchFor = SearchFor.Destination) }
        loadSavedIfNeeded()
    }

    private fun loadSavedIfNeeded() {
        // The flag is set before loading, so the search screens fetch saved places once per
        // session (logout and account deletion reset it). openSaved reloads them directly.
        if (savedLoaded) return
        savedLoaded = true
        loadSaved()
    }

    /** წამოსვლის მისამართის ძებნა იმავე ძებნის ეკრანიდან. */
    fun openOriginSearch(from: Screen) {
        // searchBack records where to return, for closeSearch and pickSaved.
        _state.update { it.copy(screen = Screen.Search, query = "", suggestions = emptyList(), error = null, searchFor = SearchFor.Origin, searchBack = from) }
        loadSavedIfNeeded()
    }

    fun closeSearch() {
        // In origin mode the search returns to searchBack and resets to destination mode. In
        // destination mode it goes to Pickup and keeps the query.
        _state.update {
            if (it.searchFor == SearchFor.Origin) it.copy(screen = it.searchBack, query = "", suggestions = emptyList(), error = null, searchFor = SearchFor.Destination)
            else it.copy(screen = Screen.Pickup, error = null)
        }
    }

    /**
     * The query is stored even when no request follows. Fewer than 3 characters after trimming
     * clears the suggestions; for example "ab " trims to "ab". Longer input waits 300 ms, and a
     * failed call yields an empty list.
     */
    fun onQuery(v: String) {
        _state.update { it.copy(query = v) }
        searchJob?.cancel()
        if (v.trim().length < 3) {
            _state.update { it.copy(suggestions = emptyList(), searching = false) }
            return
        }
        val token = _state.value.token.ifBlank { return }
        searchJob = viewModelScope.launch {
            delay(300)
            _state.update { it.copy(searching = true) }
            val s = _state.value
            val items = (Api.autocomplete(token, v.trim(), searchSession, s.pickLat, s.pickLng) as? Api.Result.Ok)
                ?.data?.items ?: emptyList()
            _state.update { it.copy(suggestions = items, searching = false) }
        }
    }

    /**
     * Only sets busy here. The launched call goes to the three-argument overload, so it doesn't
     * recurse.
     */
    fun pickSuggestion(s: Suggestion) {
        val token = _state.value.token.ifBlank { return }
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            pickSuggestion(token, s, this@AppViewModel)
        }
    }

    // --- quote ---
    fun pickClass(id: String) {
        // Only records the choice; the quote is not reloaded.
        _state.update { it.copy(carClass = id) }
    }

    /**
     * Needs both a token and a destination, and sets no busy flag.
     */
    internal fun loadQuote() {
        val s = _state.value
        val token = s.token.ifBlank { return }
        val dest = s.destination ?: return
        viewModelScope.launch {
            doLoadQuote(token, s, dest)
        }
    }

    fun backToPickup() {
        // Clearing destination and quote makes a later search start a fresh quote.
        _state.update { it.copy(screen = Screen.Pickup, error = null, destination = null, quote = null) }
    }

    // --- order ---
    fun setPayment(method: String) {
        // Any value outside the list becomes cash. For example, "bonus" is stored as "cash".
        _state.update { it.copy(paymentMethod = if (method in listOf("card","wallet","corporate")) method else "cash") }
    }

    fun onPromoInput(v: String) {
        // Any edit resets the discount and message, so an applied promo must be applied again
        // after changes.
        _state.update { it.copy(promoInput = v.uppercase(), promoDiscount = 0.0, promoMsg = null) }
    }

    /**
     * Needs a chosen class with a price, and that price is sent as the fare. A blank code stops
     * here before promoBusy is set.
     */
    fun applyPromo() {
        val s = _state.value
        val token = s.token.ifBlank { return }
        val code = s.promoInput.trim()
        val fare = s.chosenClass()?.price ?: return
        if (code.isBlank()) return
        _state.update { it.copy(promoBusy = true, promoMsg = null) }
        viewModelScope.launch {
            applyPromoRequest(token, code, fare)
        }
    }

    fun toggleBonus() {
        _state.update { it.copy(useBonus = !it.useBonus) }
    }

    fun loadBanners() {
        val token = tokens.token ?: return
        viewModelScope.launch {
            loadBannersRequest(token)
        }
    }

    /**
     * Rounds to two decimals and drops the fraction when it is whole. For example, 12.0 gives
     * "12", 7.456 gives 746 / 100.0 = 7.46, and 3.5 stays "3.5" without padding.
     */
    internal fun gel2(x: Double): String {
        val v = Math.round(x * 100) / 100.0
        return if (v == Math.floor(v)) v.toInt().toString() else v.toString()
    }

    fun loadCards() {
        val token = tokens.token ?: return
        viewModelScope.launch {
            loadCardsRequest(token)
        }
    }

    /**
     * addingCard blocks repeats until pollCardsUntilAdded clears it.
     */
    fun addCard() {
        val token = tokens.token ?: return
        if (_state.value.addingCard) return
        _state.update { it.copy(addingCard = true, error = null) }
        viewModelScope.launch {
            addCardRequest(token)
        }
    }

    fun urlOpened() {
        // Cleared after the UI opens the link, so it isn't opened again.
        _state.update { it.copy(openUrl = null) }
    }

    fun retryPayment() {
        val token = tokens.token ?: return
        viewModelScope.launch {
            retryPaymentRequest(token)
        }
    }

    fun removeCard(id: Int) {
        val token = tokens.token ?: return
        viewModelScope.launch {
            deleteCard(token, id, this@AppViewModel)
        }
    }

    /**
     * Card ids are captured before polling starts. Polling runs 40 rounds of 3 s, about 120 s, and
     * a failed list call skips its round. If no new card turns up, addingCard is cleared and the
     * payment method stays unchanged.
     */
    internal fun pollCardsUntilAdded() {
        val known = _state.value.cards.map { it.id }
        viewModelScope.launch {
            repeat(40) {               // ~2 წთ
                delay(3000)
                val token = tokens.token ?: return@launch
                val cards = (Api.listCards(token) as? Api.Result.Ok)?.data?.cards ?: return@repeat
                // A card that wasn't listed when polling started counts as added, and card payment
                // is selected.
                if (cards.any { it.id !in known }) {
                    _state.update { it.copy(cards = cards, addingCard = false, paymentMethod = "card") }
                    return@launch
                }
            }
            _state.update { it.copy(addingCard = false) }
        }
    }

    /**
     * busy blocks a second order. The launched call goes to the four-argument overload with this
     * snapshot.
     */
    fun placeOrder() {
        val s = _state.value
        val token = s.token.ifBlank { return }
        val dest = s.destination ?: return
        if (s.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            placeOrder(s, token, dest, this@AppViewModel)
        }
    }

    /**
     * Polls every POLL_MS (5 s) and stops when the token is blank or the screen is neither Waiting
     * nor Chat. A failed call just waits for the next round.
     */
    internal fun startPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                delay(POLL_MS)
                val token = _state.value.token.ifBlank { return@launch }
                val screen = _state.value.screen
                if (screen != Screen.Waiting && screen != Screen.Chat) return@launch

                val res = Api.activeOrder(token)
                if (res is Api.Result.Ok) {
                    val order = res.data.order
                    if (order == null) {
                        // Captured before the order is cleared, so the settle step can find the
                        // same order in history.
                        val finishedId = _state.value.order?.id
                        pollJob = null // აქტიური შეკვეთა აღარ არის — პოლინგი სრულდება
                        viewModelScope.launch {
                            startPollingSettle(token, finishedId)
                        }
                        return@launch
                    }
                    // Each successful poll replaces the order, so status changes reach the UI.
                    _state.update { it.copy(order = order) }
                }
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel(); pollJob = null
    }

    /** შეკვეთა მოიხსნა/დასრულდა — საბოლოოს ისტორიიდან ვკითხულობთ. */
    internal suspend fun settle(token: String, orderId: Int?) {
        val order = (Api.history(token) as? Api.Result.Ok)?.data?.orders
            ?.firstOrNull { orderId == null || it.id == orderId }
        when {
            order != null && order.status == "done" ->
                _state.update {
                    it.copy(
                        screen = Screen.Done, destination = null, quote = null, order = null,
                        finished = order, stars = 0, rateTags = emptySet(), rateComment = "", rateSent = false,
                    )
                }
            order != null && order.status == "cancelled" -> finish("შეკვეთა გაუქმდა")
            order != null && order.status == "expired" -> finish("მძღოლი ვერ მოიძებნა — სცადე თავიდან")
            else -> finish("შეკვეთა დაიხურა")
        }
    }

    internal fun finish(notice: String) {
        // Polling stops first, so the loop cannot reopen the order after the screen changes.
        stopPolling()
        _state.update { it.copy(screen = Screen.Pickup, destination = null, quote = null, order = null, notice = notice) }
    }

    fun watchOrder() {
        // Restarts polling only while an order screen is showing.
        if (_state.value.screen == Screen.Waiting || _state.value.screen == Screen.Chat) startPolling()
    }

    // პოლინგი Waiting+Chat-ში ცოცხალი რჩება, გასვლისას კი მუშაობას წყვეტს.
    fun stopWatching() = stopPolling()

    fun clearNotice() {
        // Called once the UI has shown the notice.
        _state.update { it.copy(notice = null) }
    }

    fun askCancel() {
        _state.update { it.copy(cancelAsking = true, error = null) }
    }
    fun dismissCancel() {
        _state.update { it.copy(cancelAsking = false) }
    }

    /**
     * The reason is optional and passed as is. The confirmation dialog closes as busy is set.
     */
    fun cancelOrder(reason: String? = null) {
        val token = _state.value.token.ifBlank { return }
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null, cancelAsking = false) }
        viewModelScope.launch {
            cancelOrderRequest(token, reason)
        }
    }

    // ── შეკვეთის დეტალები / ჩატი ─────────────────────────────
    fun openDetails() { _state.update { it.copy(detailsOpen = true) } }

    fun closeDetails() { _state.update { it.copy(detailsOpen = false) } }

    fun openChat() {
        // Chat needs an order for its id.
        if (_state.value.order == null) return
        _state.update { it.copy(screen = Screen.Chat, error = null) }
        // The first load is a full reset. After that, polling every 3 s fetches updates, and order
        // polling keeps running alongside because it accepts the Chat screen.
        loadChat(reset = true)
        startChatPolling()
    }

    fun closeChat() {
        chatJob?.cancel()
        chatJob = null
        _state.update { it.copy(screen = Screen.Waiting, error = null) }
        // Order polling is restarted only if it had ended, for example after stopWatching.
        if (pollJob == null) startPolling()
    }

    private fun startChatPolling() {
        chatJob?.cancel()
        chatJob = viewModelScope.launch {
            while (true) {
                delay(3000)
                // Stops once the chat screen is left or the order is gone.
                if (_state.value.screen != Screen.Chat || _state.value.order == null) break
                loadChat(reset = false)
            }
        }
    }

    private var chatJob: Job? = null

    /**
     * Reset to 0 when the chat is reloaded from scratch.
     */
    internal var lastMsgId = 0

    fun loadChat(reset: Boolean = false) {
        val token = _state.value.token.ifBlank { return }
        val order = _state.value.order ?: return
        // A reset empties the list and shows the loading state before the fetch.
        if (reset) {
            lastMsgId = 0
            _state.update { it.copy(chatMessages = emptyList(), chatLoading = true) }
        }
        viewModelScope.launch {
            loadChatRequest(token, order.id)
        }
    }

    fun sendChat(text: String) {
        val body = text.trim()
        val token = _state.value.token.ifBlank { return }
        val order = _state.value.order ?: return
        // Trimmed blank text is ignored, and chatBusy stops overlapping sends.
        if (body.isBlank() || _state.value.chatBusy) return
        _state.update { it.copy(chatBusy = true) }
        viewModelScope.launch {
            sendChatMessage(token, order.id, body)
        }
    }

    // ── მენიუ / პროფილი ──────────────────────────────────────
    fun openMenu() = _state.update { it.copy(menuBack = it.screen, screen = Screen.Menu, error = null) }
    /**
     * Returns to whichever screen openMenu recorded in menuBack.
     */
    fun closeMenu() = _state.update { it.copy(screen = it.menuBack, error = null) }
    /**
     * Leaving support from here also stops its polling, and any open history item is closed.
     */
    fun backToMenu() { supportJob?.cancel(); supportJob = null; _state.update { it.copy(screen = Screen.Menu, error = null, historyOpen = null) } }

    // ── დახმარება / მხარდაჭერა ───────────────────────────────
    fun openProfile() { _state.update { it.copy(screen = Screen.Profile, error = null) } }
    /**
     * The card list is reloaded every time the screen opens.
     */
    fun openCards() { _state.update { it.copy(screen = Screen.Cards, error = null) }; loadCards() }
    fun openHelp() {
        _state.update { it.copy(screen = Screen.Help, error = null) }
        // Loads immediately, then polls every 4 s while Help is showing and a token exists.
        loadSupport(reset = true)
        startSupportPolling()
    }

    private var supportJob: Job? = null

    private fun startSupportPolling() {
        supportJob?.cancel()
        supportJob = viewModelScope.launch {
            while (true) {
                delay(4000)
                if (_state.value.screen != Screen.Help || _state.value.token.isBlank()) break
                loadSupport(reset = false)
            }
        }
    }

    /**
     * Copies one support thread's fields into state. The helpers use it to apply a fetched thread
     * in a single update.
     */
    internal fun AppState.withSupport(t: SupportThread): AppState =
        copy(
            supportMessages = t.messages,
            supportStatus = t.status,
            supportOrderId = t.order_id,
            supportOrders = t.recent_orders
        )

    fun loadSupport(reset: Boolean = false) {
        val token = _state.value.token.ifBlank { return }
        // Only a reset shows the loading indicator, so background polls refresh silently.
        if (reset) _state.update { it.copy(supportLoading = true) }
        viewModelScope.launch {
            fetchSupport(token)
        }
    }

    fun sendSupport(text: String) {
        val body = text.trim()
        val token = _state.value.token.ifBlank { return }
        // supportBusy blocks overlapping sends. The same flag also guards close and new thread.
        if (body.isBlank() || _state.value.supportBusy) return
        _state.update { it.copy(supportBusy = true) }
        viewModelScope.launch {
            sendSupportMessage(token, body)
        }
    }

    fun closeSupport() {
        val token = _state.value.token.ifBlank { return }
        // Shares the supportBusy guard with sending, so a close cannot overlap a send.
        if (_state.value.supportBusy) return
        _state.update { it.copy(supportBusy = true) }
        viewModelScope.launch {
            closeSupportRequest(token)
        }
    }

    /** ახალი თემა, სურვილისამებრ შეკვეთაზე მიბმული. */
    fun newSupport(orderId: Int? = null) {
        val token = _state.value.token.ifBlank { return }
        // orderId may be null for a thread not tied to an order.
        if (_state.value.supportBusy) return
        _state.update { it.copy(supportBusy = true) }
        viewModelScope.launch {
            createSupport(token, orderId, this@AppViewModel)
        }
    }

    // ── მოწვევა ──────────────────────────────────────────────
    fun openReferral() {
        _state.update { it.copy(screen = Screen.Referral, error = null, referralMsg = null) }
        // The message is cleared on open, so an old result doesn't show.
        loadReferral()
    }
    fun loadReferral() {
        val token = tokens.token ?: return
        viewModelScope.launch {
            fetchReferral(token)
        }
    }
    /**
     * Keeps letters and digits, uppercased and capped at 12. For example, "ab-12 cd" becomes
     * "AB12CD".
     */
    fun onReferralInput(v: String) = _state.update { s ->
        s.copy(referralInput = v.uppercase().filter { it.isLetterOrDigit() }.take(12), referralMsg = null)
    }
    fun applyReferralCode() {
        val token = tokens.token ?: return
        val code = _state.value.referralInput.trim()
        // Codes shorter than 4 characters get a prompt instead of a request.
        if (code.length < 4) { _state.update { it.copy(referralMsg = "შეიყვანე კოდი") }; return }
        _state.update { it.copy(referralBusy = true, referralMsg = null) }
        viewModelScope.launch {
            applyReferralRequest(token, code)
        }
    }

    /**
     * Hides the banner only in the current state; nothing is stored.
     */
    fun hideBanner() { _state.update { it.copy(bannerHidden = true) } }

    // ── საფულე ───────────────────────────────────────────────
    fun openWallet() {
        _state.update { it.copy(screen = Screen.Wallet, error = null) }
        // Balance and history are refreshed each time the wallet opens.
        loadWallet()
    }
    fun loadWallet() {
        val token = tokens.token ?: return
        viewModelScope.launch {
            fetchWallet(token)
        }
    }
    fun topupWallet(amountGel: Double) {
        val token = tokens.token ?: return
        // Zero or negative amounts are ignored before walletBusy is set.
        if (amountGel <= 0) return
        _state.update { it.copy(walletBusy = true, error = null) }
        viewModelScope.launch {
            topupWalletRequest(token, amountGel)
        }
    }

    /**
     * Unlike saveName, the token comes from state, and a missing token does nothing instead of
     * returning to the phone screen.
     */
    fun updateName() {
        val s = _state.value
        val token = s.token.ifBlank { return }
        if (s.busy || !s.nameReady) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            doUpdateName(token, s)
        }
    }

    // ── შეკვეთების ისტორია ───────────────────────────────────
    fun openHistory() {
        _state.update { it.copy(screen = Screen.History, error = null, historyOpen = null) }
        // historyOpen is cleared, so the list opens without an item expanded.
        loadHistory()
    }
    fun loadHistory() {
        val token = _state.value.token.ifBlank { return }
        // historyBusy is set before the request and shows while it runs.
        _state.update { it.copy(historyBusy = true) }
        viewModelScope.launch {
            fetchHistory(token)
        }
    }
    fun openHistoryItem(id: Int) { _state.update { it.copy(historyOpen = id) } }
    fun closeHistoryItem() { _state.update { it.copy(historyOpen = null) } }
    /**
     * menuBack set to History makes doneWith return to the list afterwards.
     */
    fun rateFromHistory(order: HistoryOrder) {
        _state.update {
            it.copy(
                screen = Screen.Done, menuBack = Screen.History, historyOpen = null, finished = order,
                stars = 0, rateTags = emptySet(), rateComment = "", rateSent = false,
            )
        }
    }

    // ── შენახული ადგილები ────────────────────────────────────
    fun openSaved() { _state.update { it.copy(screen = Screen.Saved, error = null) }; loadSaved() }
    fun loadSaved() {
        val token = _state.value.token.ifBlank { return }
        _state.update { it.copy(savedBusy = true) }
        viewModelScope.launch {
            fetchSaved(token)
        }
    }
    /** მიმდინარე აყვანის მისამართის (pickAddress) შენახვა. */
    fun saveCurrentPickup(kind: String) {
        val s = _state.value
        val token = s.token.ifBlank { return }
        // Needs a resolved pickup address. savedBusy stops overlapping saves.
        if (s.savedBusy || s.pickAddress.isNullOrBlank()) return
        _state.update { it.copy(savedBusy = true, error = null) }
        viewModelScope.launch {
            saveCurrentPickupRequest(token, kind, s)
        }
    }
    fun deleteSaved(id: String) {
        val token = _state.value.token.ifBlank { return }
        // savedBusy is set here without a guard, so deletes are not blocked by other saved-place
        // calls.
        _state.update { it.copy(savedBusy = true, error = null) }
        viewModelScope.launch {
            deleteSavedRequest(token, id)
        }
    }
    /** შენახულ ადგილზე დაჭერა. */
    fun pickSaved(place: SavedPlace) {
        // The same point serves as the destination, or in origin mode as the new pickup.
        val dest = PlacePoint(place.address, place.lat, place.lng)
        // წამოსვლის ძებნიდან — ადგილი აყვანის წერტილი ხდება.
        if (_state.value.searchFor == SearchFor.Origin) {
            _state.update { it.copy(screen = it.searchBack, pickLat = place.lat, pickLng = place.lng, pickAddress = place.address, noFix = false, pickBlocked = false, query = "", suggestions = emptyList(), searchFor = SearchFor.Destination) }
            viewModelScope.launch {
                loadNearby(withEta = true)
            }
            return
        }
        // In destination mode the old quote is cleared before a new one loads for the saved place.
        _state.update { it.copy(screen = Screen.Quote, error = null, destination = dest, quote = null) }
        loadQuote()
    }

    // ── შეფასება ─────────────────────────────────────────────
    fun setStars(n: Int) {
        // Clamped to 1..5, so 0, which blocks submitRating, only comes from the reset paths.
        _state.update { it.copy(stars = n.coerceIn(1, 5), error = null) }
    }

    fun toggleTag(tag: String) =
        _state.update {
            // Works like a set: a present tag is removed and a missing one added.
            it.copy(rateTags = if (tag in it.rateTags) it.rateTags - tag else it.rateTags + tag)
        }

    fun onRateComment(v: String) {
        // Capped at 300 characters.
        _state.update { it.copy(rateComment = v.take(300)) }
    }

    fun submitRating() {
        val s = _state.value
        val token = s.token.ifBlank { return }
        val order = s.finished ?: return
        // Needs at least one star and no request in flight.
        if (s.busy || s.stars == 0) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            sendRating(token, order, s)
        }
    }

    /**
     * Leaves the rating screen with no notice.
     */
    fun skipRating() = doneWith(null)

    /**
     * Returns to History when the rating started there, and reloads it. menuBack is reset to
     * Pickup and the rating fields are cleared, so the next rating starts fresh.
     */
    internal fun doneWith(notice: String?) {
        val back = _state.value.menuBack
        _state.update {
            it.copy(screen = if (back == Screen.History) Screen.History else Screen.Pickup, notice = notice, menuBack = Screen.Pickup, finished = null, stars = 0, rateTags = emptySet(), rateComment = "")
        }
        if (back == Screen.History) loadHistory()
    }

    /**
     * Timing values in milliseconds, except RESEND_SEC, which is in seconds.
     */
    internal companion object {
        const val POLL_MS = 5000L
        const val RESEND_SEC = 60
        const val CARS_MS = 20_000L
    }
}
