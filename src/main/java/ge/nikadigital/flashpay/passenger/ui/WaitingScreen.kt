/*
 * Draws the ride-tracking screen from an AppState snapshot. A map area takes whatever height is
 * left above a bottom panel. That panel is capped at 70% of the screen and scrolls, showing the
 * status, price, route, the driver card, messages, payment actions, the chat and details buttons
 * and a cancel action. The composable keeps no state of its own: everything it shows (busy,
 * details open, the cancel dialog, the payment URL) is read from AppState, and every tap goes back
 * through a callback, so the caller owns every change. Until the order exists, it draws
 * WaitingPlaceholder instead.
 */
package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.data.OrderDto
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow
import java.util.Locale

/**
 * These are the fixed reasons offered in the cancel dialog. The chosen string itself is passed to
 * onCancel, so changing a wording changes what the caller receives.
 */
private val CANCEL_REASONS = listOf("მძღოლი დიდხანს მოდის", "გეგმები შემეცვალა", "შეცდომით შევუკვეთე", "სხვა მიზეზი")

/** Ride tracking: live map, status, driver, payment, chat, details and cancel with a reason. */
@Composable
fun WaitingScreen(
    state: AppState,
    onAskCancel: () -> Unit,
    onCancel: (String) -> Unit,
    onDismissCancel: () -> Unit,
    onPayNow: (String) -> Unit,
    onRetryPayment: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenDetails: () -> Unit,
    onCloseDetails: () -> Unit,
) {
    // Returning the placeholder's Unit ends the composable early, so nothing below runs while
    // state.order is null, and that includes the cancel dialog.
    val o = state.order ?: return WaitingPlaceholder()
    val d = o.driver
    val screenH = LocalConfiguration.current.screenHeightDp
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // weight(1f) gives the map only the height the bottom panel leaves, so the panel is
        // measured first and the map shrinks as the panel grows.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The driver's coordinates and heading are reached through safe calls, so with no
            // driver attached they are null here.
            LiveMap(
                from = latLngOrNull(o.from.lat, o.from.lng), to = latLngOrNull(o.to.lat, o.to.lng),
                driver = latLngOrNull(d?.lat, d?.lng), modifier = Modifier.fillMaxSize(),
                driverHeading = d?.heading?.toFloat(), routePolyline = o.polyline,
            )
            Button(
                onClick = onOpenMenu, modifier = Modifier.statusBarsPadding().padding(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ink, contentColor = taxiYellow),
            ) { Text("☰ მენიუ") }
        }
        // The panel height is capped at 70% of the screen height in dp (for example 560 dp on an
        // 800 dp screen) and it scrolls within that cap. The navigation-bar padding comes after
        // verticalScroll, so it pads the scrolled content and the last buttons are not left under
        // the bar.
        Column(
            Modifier.fillMaxWidth().heightIn(max = (screenH * 0.7f).dp).verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            Text(statusWord(o.status), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining, so an order with an empty class label shows
            // only the price, with no dangling separator.
            Text(
                listOf("${gel(o.price)} ₾", o.car_class_label).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            Text("${o.from.address} → ${o.to.address}", style = MaterialTheme.typography.bodyMedium)
            if (d != null) {
                Column(
                    Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp),
                ) {
                    // The rating is appended only when it is positive. Because it uses
                    // Locale.ROOT, 4.86 shows as 4.9 with a dot, whatever the device locale.
                    Text(
                        d.name + if (d.rating > 0) " · ★ " + String.format(Locale.ROOT, "%.1f", d.rating) else "",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // listOfNotNull removes null fields and the filter removes blank ones, so only
                    // the car, colour and plate parts that are present get joined.
                    Text(listOfNotNull(d.car, d.color, d.plate).filter { it.isNotBlank() }.joinToString(" · "))
                    // The arrival line appears only while eta_min is not null.
                    d.eta_min?.let { Text("მოვა $it წთ-ში", color = taxiYellow) }
                }
            }
            Messages(state.error, state.notice)
            // The spinner only signals progress. The pay, retry and cancel buttons are disabled on
            // their own through !state.busy.
            if (state.busy) CircularProgressIndicator(Modifier.padding(6.dp).size(22.dp), strokeWidth = 2.dp)
            // paymentUrl is read into a local once, so the null check below and the click lambda
            // see the same value.
            val url = state.paymentUrl
            // Pay-now is offered only for a card order that is not yet paid, and only once a
            // payment URL exists. A failed card payment that still has a URL shows both this
            // button and the retry block.
            if (o.payment == "card" && o.payment_status != "paid" && url != null) {
                Spacer(Modifier.height(8.dp))
                MainButton("ბარათით გადახდა", !state.busy, { onPayNow(url) })
            }
            if (o.payment_status == "failed") {
                Spacer(Modifier.height(8.dp))
                Text("გადახდა ვერ შესრულდა", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                MainButton("გადახდის თავიდან ცდა", !state.busy, onRetryPayment)
            }
            Spacer(Modifier.height(10.dp))
            Row {
                // The chat button is hidden only while the order is still searching and has no
                // driver. When it is hidden, the details button takes the whole row through its
                // weight.
                if (d != null || o.status != "searching") OutlinedButton(onClick = onOpenChat, modifier = Modifier.weight(1f)) {
                    Text(if (o.chat_unread > 0) "ჩატი (${o.chat_unread})" else "ჩატი")
                }
                // One button toggles the details card, calling the close or the open callback
                // depending on state.detailsOpen.
                OutlinedButton(
                    onClick = if (state.detailsOpen) onCloseDetails else onOpenDetails,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                ) { Text(if (state.detailsOpen) "დახურვა" else "დეტალები") }
            }
            if (state.detailsOpen) Details(o)
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onAskCancel, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text("შეკვეთის გაუქმება", color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // The dialog sits outside the Column, so it overlays the whole screen. confirmButton keeps the
    // order, and each reason button calls onCancel with its own text and is disabled while busy.
    if (state.cancelAsking) AlertDialog(
        onDismissRequest = onDismissCancel,
        confirmButton = { TextButton(onClick = onDismissCancel) { Text("არ ვაუქმებ") } },
        title = { Text("რატომ აუქმებ?") },
        text = {
            Column {
                CANCEL_REASONS.forEach { r ->
                    TextButton(onClick = { onCancel(r) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text(r) }
                }
            }
        },
    )
}

/** Shown on Waiting until the order is in state. */
@Composable
fun WaitingPlaceholder() {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.onBackground)
    }
}

/**
 * Builds label/value pairs from the order and lays them out as rows, with the label taking the
 * free width. Known payment codes get a display label and any other code is shown as it is. The
 * distance uses one decimal with Locale.ROOT, so 3.14 becomes 3.1.
 */
@Composable
private fun Details(o: OrderDto) {
    val lines = listOf(
        "შეკვეთა" to "#${o.id}",
        "მანძილი" to String.format(Locale.ROOT, "%.1f კმ", o.distance_km),
        "დრო" to "${o.duration_min} წთ",
        "გადახდა" to when (o.payment) { "cash" -> "ნაღდი"; "card" -> "ბარათი"; "wallet" -> "საფულე"; "corporate" -> "კორპორატიული"; else -> o.payment },
        "გადახდის სტატუსი" to o.payment_status,
        "შექმნილია" to shortTime(o.created_at),
    )
    Column(
        Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp),
    ) {
        lines.forEach { (k, v) ->
            Row {
                Text(k, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Text(v, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Maps the four known status codes to display text. Any other status is shown as its raw code.
 */
private fun statusWord(status: String): String = when (status) {
    "searching" -> "მძღოლს ვეძებთ…"
    "assigned" -> "მძღოლი მოდის"
    "arrived" -> "მძღოლი ადგილზეა"
    "on_the_way" -> "გზაში ვართ"
    else -> status
}
