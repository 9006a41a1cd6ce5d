/*
 * Renders the ride quote screen: a map of the pickup and destination fills the top, and a
 * scrollable bottom sheet below holds the addresses, trip distance and time, a horizontal strip of
 * car classes, payment tiles, promo and bonus controls, and an order button showing an estimated
 * total. Every value shown is read from the passed AppState, and every user action goes out
 * through a callback. The only local state is the measured map size and the collapsed flag. gel
 * formats all money and distance figures, and private composables draw the class cards, address
 * rows and payment tiles.
 */
package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.R
import ge.nikadigital.flashpay.passenger.data.ClassQuote
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow
import kotlin.math.floor

/** "12" / "9.25" — round to 2dp, drop ".00". */
fun gel(v: Double): String {
    // Rounds to two decimals by scaling to hundredths, rounding to a Long and scaling back: 9.254
    // → 925.4 → 925 → 9.25, and 12.001 → 1200.1 → 1200 → 12.0.
    val r = Math.round(v * 100.0) / 100.0
    // Whole values print without decimals (12.0 → "12"). Anything else keeps exactly two digits
    // (9.5 → "9.50"). String.format uses the default locale, so the decimal separator follows the
    // device.
    return if (r == floor(r)) r.toInt().toString() else "%.2f".format(r)
}

/** Map with the pickup pin, A→B summary, class strip, price + order CTA. */
@Composable
fun QuoteScreen(
    state: AppState,
    onOrder: () -> Unit,
    onPickClass: (String) -> Unit,
    onPickPayment: (String) -> Unit,
    onAddCard: () -> Unit,
    onPromoInput: (String) -> Unit = {},
    onApplyPromo: () -> Unit = {},
    onToggleBonus: () -> Unit = {},
    onBack: () -> Unit,
) {
    // Pixel size of the map area, written by onSizeChanged. It starts at Zero, so no map is
    // requested until the first layout pass has measured the box.
    var box by remember { mutableStateOf(IntSize.Zero) }
    // Collapsed hides the ride details (price note, payment, promo, bonus); addresses, class strip
    // and the order button stay visible.
    var collapsed by remember { mutableStateOf(false) }
    // Used below to cap the sheet at 72% of the screen height, so the map always keeps some
    // visible space.
    val screenH = LocalConfiguration.current.screenHeightDp
    // A null destination hides the map and leaves the "to" address empty. A null quote shows the
    // calculating placeholder and disables the order button.
    val to = state.destination
    val q = state.quote
    val classes = state.classes()
    val selected = state.chosenClass()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // top half: the map (fills the space above the sheet)
        Box(
            Modifier.fillMaxWidth().weight(1f).onSizeChanged { box = it },
            contentAlignment = Alignment.TopStart,
        ) {
            // The map needs a measured width to size its image and a destination to mark, so both
            // must be present before it is drawn.
            if (box.width > 0 && to != null) {
                // The measured pixel size goes to mapSize. The resulting pair's parts become the
                // image width and height, and the destination coordinates are passed as the last
                // argument to MapImage.
                val ms = mapSize(box.width, box.height)
                MapImage(state.token, state.pickLat, state.pickLng, state.zoom, ms.first.toInt(), ms.second.toInt(),
                    Modifier.fillMaxSize(), to.lat to to.lng)
            }
            // Declared after the map inside the Box, so it draws on top of it. statusBarsPadding
            // keeps it clear of the status bar.
            TextButton(onBack, Modifier.align(Alignment.TopStart).statusBarsPadding().padding(4.dp)) { Text("← უკან", color = ink) }
        }
        // bottom sheet: handle, addresses, trip summary, class strip, payment / promo, order button.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(MaterialTheme.colorScheme.background)
                .heightIn(max = (screenH * 0.72f).dp)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 10.dp),
        ) {
            // drag-handle header — tap to expand/collapse the ride details (payment, promo, bonus).
            // Starts expanded.
            Column(
                Modifier.fillMaxWidth().clickable { collapsed = !collapsed },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The drag-handle bar is purely visual. The whole header Column around it is what
                // toggles collapsed.
                Box(Modifier.width(40.dp).height(4.dp).clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant))
                // The arrow points up while collapsed, inviting an expand, and down while
                // expanded.
                Icon(
                    if (collapsed) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    null, tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(2.dp))
            // A blank pickup address falls back to a fixed label, so the row never shows empty.
            AddressRow(taxiYellow, "საიდან", state.pickAddress.ifBlank { "ბათუმი" })
            Spacer(Modifier.height(8.dp))
            // With no destination the row shows an empty value instead of failing on null.
            AddressRow(ink, "სად", to?.address ?: "")
            Spacer(Modifier.height(16.dp))
            // Distance goes through gel, so 3.0 km prints as "3" and 3.456 km as "3.46". The
            // duration is shown as-is.
            Text(
                q?.let { "${gel(it.distance_km)} კმ · ${it.duration_min} წთ" } ?: "ვთვლი…",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
            )
            // class strip — horizontal scroll so every class stays reachable on a narrow phone;
            // 10dp gaps between cards.
            if (classes.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // The class strip has its own scroll state, separate from the sheet's vertical
                // scroll.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    classes.forEachIndexed { i, c ->
                        if (i > 0) Spacer(Modifier.size(10.dp))
                        // Keyed on the callback and the class, so the click lambda keeps its
                        // identity across recompositions, and ClassCard can skip redrawing until
                        // either one changes.
                        val pick = remember(onPickClass, c) { { onPickClass(c.id) } }
                        // Selection is matched by id. When no class is chosen, selected is null
                        // and no card is highlighted.
                        ClassCard(c, c.id == selected?.id, pick)
                    }
                }
            }

            // Only the price note, payment tiles, promo and bonus are inside this branch. The
            // error text and order button below stay visible while collapsed.
            if (!collapsed) {
                Spacer(Modifier.height(10.dp))
                Text("ფასი ფიქსირებულია", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Spacer(Modifier.height(12.dp))
                // payment: cash / card / wallet / corporate tiles. Tapping the card tile with no saved
                // card adds one first.
                val card = state.cards.firstOrNull()
                // The first matching branch wins. An add-card request in progress overrides the
                // saved card's label. Only the first saved card is used, and a card with a null
                // mask gets a generic label.
                val cardLabel = when {
                    state.addingCard -> "ემატება…"
                    card != null -> card.mask ?: "ბარათი"
                    else -> "ბარათის დამატება"
                }
                // each tile takes weight(1f) so the row spans the panel width.
                Row(Modifier.fillMaxWidth()) {
                    // A tile is highlighted when state.paymentMethod equals its exact string. The
                    // tile itself only reports the choice through onPickPayment.
                    PayOption("💵", "ნაღდი", state.paymentMethod == "cash", Modifier.weight(1f)) {
                        onPickPayment("cash")
                    }
                    Spacer(Modifier.size(10.dp))
                    // The card tile only shows as selected if a card actually exists. Tapping it
                    // with no saved card starts onAddCard instead of selecting "card".
                    PayOption("💳", cardLabel, state.paymentMethod == "card" && card != null, Modifier.weight(1f)) {
                        if (card != null) onPickPayment("card") else onAddCard()
                    }
                }
                Spacer(Modifier.height(10.dp))
                // second row — wallet, then corporate when the passenger is on a corporate account.
                Row(Modifier.fillMaxWidth()) {
                    // The label includes the wallet balance formatted by gel, e.g. 15.5 → "15.50".
                    PayOption("👛", "საფულე ${gel(state.walletBalance)}₾", state.paymentMethod == "wallet", Modifier.weight(1f)) {
                        onPickPayment("wallet")
                    }
                    Spacer(Modifier.size(10.dp))
                    // With no corporate account, a weighted Spacer takes the second slot, so the
                    // wallet tile stays half-width like the tiles in the first row.
                    val corp = state.corporate
                    if (corp != null) {
                        PayOption("🏢", "კორპ. ${gel(corp.balance)}₾", state.paymentMethod == "corporate", Modifier.weight(1f)) {
                            onPickPayment("corporate")
                        }
                    } else Spacer(Modifier.weight(1f))
                }
                // promo + bonus — hidden when paying by the corporate account.
                if (state.paymentMethod != "corporate") {
                    Spacer(Modifier.height(12.dp))
                    // promo code — apply a discount.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            state.promoInput, onPromoInput, Modifier.weight(1f),
                            placeholder = { Text("პრომოკოდი") }, singleLine = true,
                        )
                        Spacer(Modifier.size(8.dp))
                        // Apply is disabled while the input is blank or a promo request is in
                        // flight. While busy, its text shows an ellipsis.
                        Button(
                            onApplyPromo, enabled = state.promoInput.isNotBlank() && !state.promoBusy,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = ink, contentColor = taxiYellow),
                        ) { Text(if (state.promoBusy) "…" else "გამოყენება") }
                    }
                    // The message is coloured as a success only when a positive discount is set.
                    // Otherwise it uses the error colour, even when a message is present.
                    state.promoMsg?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            it, fontSize = 12.sp,
                            color = if (state.promoDiscount > 0) taxiYellow else MaterialTheme.colorScheme.error,
                        )
                    }
                    // bonus — shown when the passenger has a bonus balance.
                    if (state.bonusBalance > 0) {
                        Spacer(Modifier.height(8.dp))
                        // Both the row and the Switch call onToggleBonus. The Switch's new value
                        // is ignored, and state.useBonus alone decides what it shows.
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = onToggleBonus),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Switch(state.useBonus, onCheckedChange = { onToggleBonus() })
                            Spacer(Modifier.size(8.dp))
                            Text("ბონუსის გამოყენება (${gel(state.bonusBalance)} ₾)", color = MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
            }

            // Errors show outside the collapsible part, so they stay visible when the details are
            // hidden.
            state.error?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    it, Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Ordering needs a quote and no request in progress. A chosen class is not checked
            // here.
            val canOrder = q != null && !state.busy
            Button(
                onOrder, enabled = canOrder,
                modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
            ) {
                // While busy, a spinner replaces the label, so no total is shown.
                if (state.busy) CircularProgressIndicator(Modifier.size(20.dp), color = ink, strokeWidth = 2.dp)
                else {
                    // Total after promo discount and bonus (client-side estimate).
                    val base = selected?.price ?: 0.0
                    // corporate: no promo/bonus — charge the full ride.
                    val corp = state.paymentMethod == "corporate"
                    // The promo discount comes off the class price unless paying by the corporate
                    // account, with a floor at zero. For example, price 20 with discount 5 gives
                    // 15, and discount 25 gives 0.
                    val afterPromo = (base - (if (corp) 0.0 else state.promoDiscount)).coerceAtLeast(0.0)
                    // Bonus is used only when switched on and not paying by the corporate account,
                    // and is capped at what remains. With a remainder of 15, a bonus of 30 uses 15
                    // and a bonus of 4 uses 4.
                    val usedBonus = if (corp || !state.useBonus) 0.0 else minOf(state.bonusBalance, afterPromo)
                    // Continuing the example: 15 − 15 = 0 and 15 − 4 = 11. The floor at zero
                    // matches the one after the promo step.
                    val total = (afterPromo - usedBonus).coerceAtLeast(0.0)
                    // With no chosen class the button shows no price, because base would be 0 and
                    // would print a misleading total.
                    Text(
                        if (selected != null) "გამოძახება · ${gel(total)} ₾" else "გამოძახება",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** Bundled car drawable per class id; economy is the fallback. */
private fun carArt(classId: String): Int = when (classId) {
    "comfort_plus" -> R.drawable.ic_car_comfort_plus
    "comfort" -> R.drawable.ic_car_comfort
    "minivan" -> R.drawable.ic_car_minivan
    else -> R.drawable.ic_car_econom
}

/**
 * Draws a 108dp-wide class card with its image, label and price. When selected, the border grows
 * from 1dp to 2dp and turns yellow, and the label turns bold.
 */
@Composable
private fun ClassCard(item: ClassQuote, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.width(108.dp).clip(RoundedCornerShape(14.dp))
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) taxiYellow else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Loads item.image with Coil. On a load error or a null image it shows the bundled
        // drawable from carArt, and unknown class ids get the economy art.
        AsyncImage(
            model = item.image, contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(62.dp).clip(RoundedCornerShape(8.dp)),
            error = painterResource(carArt(item.id)),
            fallback = painterResource(carArt(item.id)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(4.dp))
        // The label is held to one ellipsized line, so long class names keep all cards the same
        // height.
        Text(
            item.label, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Prices go through gel, so 12.0 prints as "12 ₾" and 9.5 as "9.50 ₾".
        Text("${gel(item.price)} ₾", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws a coloured dot, then the label and value stacked. weight(1f) gives the text all remaining
 * width, and the value wraps to two lines before ellipsizing.
 */
@Composable
private fun AddressRow(dot: Color, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).background(dot, CircleShape))
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Text(value, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Payment option tile: grey fill; selected → 2dp yellow border. The caller sizes it
 *  (weight(1f) in the grid row). */
@Composable
private fun PayOption(
    emoji: String,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // clip comes before background and border, so both follow the rounded shape. The border is
    // always 2dp and only its colour changes, so selecting a tile never changes its size. padding
    // comes after clickable, so the whole tile including its padding is tappable.
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant) // grey fill
            // selected: 2dp yellow border; unselected: transparent.
            .border(2.dp, if (selected) taxiYellow else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 14.sp)
        Spacer(Modifier.size(8.dp))
        // Besides the border, selection is also shown by a stronger text colour and a bold weight.
        Text(
            label,
            color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
