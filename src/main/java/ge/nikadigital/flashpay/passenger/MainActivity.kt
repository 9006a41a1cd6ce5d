/*
 * Runs the passenger app as a single activity whose whole UI is one Compose tree driven by
 * AppViewModel state. The activity gets the view model and hands it to App, which collects the
 * state and picks one screen composable from s.screen, wiring each screen's callbacks to
 * view-model methods. Effects keyed on the current screen ask for runtime permissions and start or
 * stop order and car watching. Other effects open a pending URL or expire a notice, then report
 * back to the view model.
 */
package ge.nikadigital.flashpay.passenger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ge.nikadigital.flashpay.passenger.data.Geo
import ge.nikadigital.flashpay.passenger.ui.CardsScreen
import ge.nikadigital.flashpay.passenger.ui.ChatScreen
import ge.nikadigital.flashpay.passenger.ui.CodeScreen
import ge.nikadigital.flashpay.passenger.ui.DoneScreen
import ge.nikadigital.flashpay.passenger.ui.HistoryScreen
import ge.nikadigital.flashpay.passenger.ui.MenuScreen
import ge.nikadigital.flashpay.passenger.ui.NameScreen
import ge.nikadigital.flashpay.passenger.ui.PhoneScreen
import ge.nikadigital.flashpay.passenger.ui.PickupScreen
import ge.nikadigital.flashpay.passenger.ui.ProfileScreen
import ge.nikadigital.flashpay.passenger.ui.QuoteScreen
import ge.nikadigital.flashpay.passenger.ui.ReferralScreen
import ge.nikadigital.flashpay.passenger.ui.SavedScreen
import ge.nikadigital.flashpay.passenger.ui.SearchScreen
import ge.nikadigital.flashpay.passenger.ui.SupportScreen
import ge.nikadigital.flashpay.passenger.ui.WaitingPlaceholder
import ge.nikadigital.flashpay.passenger.ui.WaitingScreen
import ge.nikadigital.flashpay.passenger.ui.WalletScreen
import ge.nikadigital.flashpay.passenger.ui.theme.FlashPayTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The viewModels() delegate scopes the view model to this activity, so it outlives
        // configuration changes and is created lazily on first access inside setContent.
        val vm: AppViewModel by viewModels()
        setContent {
            FlashPayTheme {
                App(vm)
            }
        }
    }
}

@Composable
private fun App(vm: AppViewModel) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // App.
    val s by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The callback ignores the boolean result and calls locate whatever the user answered.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.locate()
    }
    // Push registers only on a grant; after a denial, the request is made again on the next entry
    // to Waiting, because the effect below reruns whenever the screen changes.
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) vm.registerPush()
    }

    // Pickup-ზე მდებარეობის ნებართვა, Waiting-ზე — შეტყობინებების ნებართვა ან push-ის რეგისტრაცია.
    LaunchedEffect(s.screen) {
        // Keyed on s.screen, this runs again only when the screen value changes, not on every
        // recomposition with the same screen.
        when (s.screen) {
            Screen.Pickup -> {
                // The pin's address is looked up on each entry; the map reports only its moves.
                vm.panEnded()
                // Without permission the request is launched, and its callback then calls locate.
                if (Geo.hasPermission(context)) vm.locateIfNeeded()
                else askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            Screen.Waiting -> {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices
                // register for push straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) vm.registerPush()
                    else askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else vm.registerPush()
            }
            else -> {}
        }
    }

    // შეკვეთას ვადევნებთ თვალს ლოდინისა და ჩატის დროს, მანქანებს — Pickup-ზე.
    LaunchedEffect(s.screen) {
        // Both effects run on every screen change; for example, going from Waiting to Chat calls
        // watchOrder a second time with no stopWatching in between, while Pickup to Search calls
        // both stop methods.
        if (s.screen == Screen.Waiting || s.screen == Screen.Chat) vm.watchOrder() else vm.stopWatching()
        if (s.screen == Screen.Pickup) vm.watchCars() else vm.stopWatchingCars()
    }

    // გასახსნელი ბმული Custom Tab-ში იხსნება.
    val openUrl = s.openUrl
    LaunchedEffect(openUrl) {
        // The key is null when nothing is pending or after urlOpened has cleared it, so nothing
        // opens then.
        val url = openUrl ?: return@LaunchedEffect
        openInCustomTab(context, url)
        // Clearing afterwards means a later request for the same URL changes the key from null
        // back to the URL and opens it again.
        vm.urlOpened()
    }

    // შეტყობინება 6 წამის შემდეგ ქრება.
    val notice = s.notice
    LaunchedEffect(notice) {
        if (notice != null) {
            // A different notice changes the key, which cancels this delay and starts a fresh six
            // seconds for it.
            delay(6000)
            vm.clearNotice()
        }
    }

    // Most screens take callbacks by position, so their order must match each screen composable's
    // parameter list.
    when (s.screen) {
        Screen.Loading -> Box(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = MaterialTheme.colorScheme.onBackground) }
        Screen.Phone -> PhoneScreen(s, vm::onPhone, vm::requestCode)
        Screen.Code -> CodeScreen(s, vm::onCode, vm::verifyCode, vm::backToPhone, vm::requestCode)
        Screen.Name -> NameScreen(s, vm::onName, vm::saveName)
        Screen.Pickup -> PickupScreen(
            s,
            onSettled = { at, zoom ->
                vm.setCenter(at.latitude, at.longitude, zoom)
                vm.panEnded()
            },
            onZoom = vm::zoomBy,
            onLocate = vm::locate,
            onConfirm = vm::openSearch,
            onEditOrigin = { vm.openOriginSearch(Screen.Pickup) },
            onMenu = vm::openMenu,
            onMoveToSnap = vm::moveToSnap,
            onHideBanner = vm::hideBanner,
        )
        Screen.Search -> SearchScreen(
            s, vm::onQuery, vm::pickSuggestion, vm::closeSearch,
            onEditOrigin = { vm.openOriginSearch(Screen.Search) },
            onPickSavedPlace = vm::pickSaved,
        )
        Screen.Quote -> QuoteScreen(s, vm::placeOrder, vm::pickClass, vm::setPayment, vm::addCard, vm::onPromoInput, vm::applyPromo, vm::toggleBonus, vm::backToPickup)
        Screen.Waiting -> {
            val o = s.order
            // With no order in state yet, a placeholder is shown instead of the waiting screen.
            if (o == null) WaitingPlaceholder() else WaitingScreen(
                s, vm::askCancel, { vm.cancelOrder(it) }, vm::dismissCancel,
                onPayNow = { url -> openInCustomTab(context, url) },
                onRetryPayment = vm::retryPayment, onOpenMenu = vm::openMenu,
                onOpenChat = vm::openChat, onOpenDetails = vm::openDetails, onCloseDetails = vm::closeDetails,
            )
        }
        Screen.Chat -> ChatScreen(s, vm::closeChat, vm::sendChat)
        Screen.Done -> DoneScreen(s, vm::setStars, vm::toggleTag, vm::onRateComment, vm::submitRating, vm::skipRating)
        Screen.Menu -> MenuScreen(
            s, vm::closeMenu, vm::openProfile, vm::openHistory, vm::openSaved,
            vm::openCards, vm::openWallet, vm::openReferral, vm::openHelp, vm::logout,
        )
        Screen.Profile -> ProfileScreen(s, vm::onName, vm::updateName, vm::backToMenu, vm::askDelete, vm::deleteAccount, vm::dismissDelete)
        Screen.History -> HistoryScreen(s, vm::backToMenu, vm::openHistoryItem, vm::closeHistoryItem, vm::rateFromHistory)
        Screen.Saved -> SavedScreen(s, vm::backToMenu, vm::saveCurrentPickup, vm::deleteSaved)
        Screen.Cards -> CardsScreen(s, vm::backToMenu, vm::addCard, vm::removeCard)
        Screen.Help -> SupportScreen(
            s, vm::backToMenu, vm::sendSupport,
            onCall = { phone -> dial(context, phone) },
            onAskAboutOrder = { id -> vm.newSupport(id) },
            onCloseThread = vm::closeSupport,
        )
        Screen.Referral -> ReferralScreen(s, vm::backToMenu, vm::onReferralInput, vm::applyReferralCode)
        Screen.Wallet -> WalletScreen(s, vm::backToMenu, vm::topupWallet)
    }
}

private fun dial(context: Context, phone: String) {
    // If no app handles the intent, the exception is swallowed and nothing is shown to the user.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, "tel:$phone".toUri()))
    }
}

private fun whatsApp(context: Context, phone: String) {
    val digits = phone.filter { it.isDigit() }
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, "https://wa.me/$digits".toUri()))
    }
}

// Custom Tab-ის შეცდომისას ბმული ჩვეულებრივი ACTION_VIEW-ით იხსნება.
private fun openInCustomTab(context: Context, url: String) {
    val uri = url.toUri()
    runCatching {
        // setShowTitle puts the page title in the tab's toolbar; launchUrl throws when nothing can
        // handle the link.
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, uri)
    }.onFailure {
        // Failure of this fallback is also swallowed, so the link then simply does not open.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }
}
