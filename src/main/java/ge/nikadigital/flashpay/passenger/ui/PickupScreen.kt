/*
 * Draws the passenger's pickup screen: a full-screen map with a fixed center pin, round menu,
 * locate and zoom buttons over it, and a bottom sheet with a promo banner, the pickup address, a
 * status line and a confirm button. All data is read from the passed AppState and every user
 * action goes out through a callback, so the screen keeps no state of its own. The map reports
 * each settled position through onSettled, and the caller must write it back into pickLat/pickLng
 * so the next recomposition re-centers the map. The sheet's texts and button behavior are chosen
 * from the same state flags.
 */
package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.google.android.gms.maps.model.LatLng

import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow

/** Pickup point selection: full-screen map with a fixed center pin,
 *  menu + locate + zoom controls over the map, and a bottom address sheet. */
@Composable
fun PickupScreen(
    state: AppState,
    onSettled: (LatLng, Int) -> Unit,
    onZoom: (Int) -> Unit,
    onLocate: () -> Unit,
    onConfirm: () -> Unit,
    onEditOrigin: () -> Unit,
    onMenu: () -> Unit,
    onMoveToSnap: () -> Unit,
    onHideBanner: () -> Unit = {},
) {
    // Box draws its children in declaration order, so the pin, buttons and sheet declared after
    // the map sit on top of it; moving the map block later would cover them.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // ── full-screen map ──
        Box(Modifier.fillMaxSize()) {
            // Center, zoom and car markers are rebuilt from state on every recomposition. Each car
            // keeps only lat, lng and heading, and the map hands back a position and an Int
            // through onSettled.
            PickupMap(
                center = LatLng(state.pickLat, state.pickLng),
                zoom = state.zoom,
                cars = state.cars.map { CarDot(it.lat, it.lng, it.heading) },
                onSettled = onSettled,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // fixed center pin with an optional ETA label above it
        Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The ETA label appears only when etaMin is non-null, and the spacer sits inside the
            // same let so the gap vanishes with the label.
            state.etaMin?.let { eta ->
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(ink)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Text(
                        "$eta წთ",
                        color = taxiYellow,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
            // The negative offset lifts the 28 dp dot 8 dp from where the column places it.
            Box(
                Modifier
                    .offset(y = (-8).dp)
                    .size(28.dp)
                    .background(taxiYellow, CircleShape)
                    .border(4.dp, ink, CircleShape)
            )
        }

        // ── top bar: menu · locate ──
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both top buttons pass their callback straight through, and the glyph is the only
            // label.
            RoundButton("☰", onClick = onMenu)
            RoundButton("◎", onClick = onLocate)
        }

        // ── zoom controls ──
        Column(
            Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // onZoom gets a step of +1 or -1, not a zoom level, so the caller must apply it to
            // state.zoom.
            RoundButton("+") { onZoom(+1) }
            RoundButton("−") { onZoom(-1) }
        }

        // ── bottom address sheet ──
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(MaterialTheme.colorScheme.background)
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 16.dp)
        ) {
            // Promo banner (first one only); the ✕ hides it.
            if (!state.bannerHidden) {
                // The bannerHidden test comes first, so one dismissal hides the banner slot
                // entirely, and only the first banner is ever shown. An empty list renders
                // nothing.
                state.banners.firstOrNull()?.let { b ->
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // isNullOrBlank treats a null and a blank URL alike, so both skip the
                        // image and its spacer.
                        if (!b.image_url.isNullOrBlank()) {
                            AsyncImage(
                                model = b.image_url, contentDescription = null,
                                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Crop,
                            )
                            Spacer(Modifier.size(10.dp))
                        }
                        // weight(1f) gives the text column the leftover width, so a long title or
                        // description is cut with an ellipsis instead of pushing the close glyph
                        // out of the row.
                        Column(Modifier.weight(1f)) {
                            Text(b.title, fontWeight = FontWeight.Bold, color = Color.White,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (!b.description.isNullOrBlank()) {
                                Text(
                                    b.description, fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Spacer(Modifier.size(6.dp))
                        // clickable comes after clip, so the ripple is circular, and before
                        // padding, so the 6 dp padding counts as part of the tap area.
                        Box(
                            Modifier.clip(CircleShape)
                                .clickable(onClick = onHideBanner)
                                .padding(6.dp),
                        ) {
                            Text(
                                "✕", fontSize = 14.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            // The optional notice and its spacer come and go together.
            state.notice?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
            }
            // The whole row, including the trailing chip, calls onEditOrigin.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onEditOrigin)
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(9.dp).background(taxiYellow, CircleShape))
                Spacer(Modifier.size(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("საიდან", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    // The order matters. A busy lookup shows its text only while no address is
                    // known, so an existing address stays visible during a refresh. noFix is
                    // reached only when the address is blank and no lookup is running, and the
                    // last text covers the rest.
                    Text(
                        when {
                            state.addressBusy && state.pickAddress.isBlank() -> "ვეძებ…"
                            state.pickAddress.isNotBlank() -> state.pickAddress
                            state.noFix -> "მონიშნე ხელით — რუკა გადმოსწიე"
                            else -> "მისამართი ვერ მოიძებნა"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.size(10.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text("შეცვლა", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(6.dp))
            // slow is true only for a non-null accuracy above 200. For example, 250f gives true,
            // while 150f or null give false through the == true comparison.
            val slow = state.accuracyM?.let { it > 200f } == true
            // The first match wins: snapTo, then pickBlocked, then slow accuracy, then no cars,
            // then the car count. So a blocked pickup that also has a snap point shows the snap
            // text. The first three cases are drawn in the error color.
            Text(
                when {
                    state.snapTo != null -> "აქ მანქანა ვერ მივა — უახლოესი: ${state.snapTo.address}"
                    state.pickBlocked -> "აქედან გამოძახება არ შეიძლება — გადმოსწიე ნიშნული"
                    // This branch runs only when slow is true, which requires a non-null
                    // accuracyM, so the !! cannot throw. toInt truncates, so 250.9f shows as 250.
                    slow -> "სიზუსტე ±${state.accuracyM!!.toInt()} მ — შეამოწმე ნიშნული და საჭიროებისას გადმოსწიე"
                    state.cars.isEmpty() -> "ახლოს მანქანა არ არის"
                    else -> "${state.cars.size} მანქანა ახლოს"
                },
                color = if (state.snapTo != null || state.pickBlocked || slow)
                    MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(12.dp))
            // The same button either moves the pin to the snap point or confirms, depending on
            // snapTo. It is disabled when the pickup is blocked or a lookup is running with no
            // address yet, even while a snap point is offered.
            Button(
                onClick = if (state.snapTo != null) onMoveToSnap else onConfirm,
                enabled = !state.pickBlocked && !(state.addressBusy && state.pickAddress.isBlank()),
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
            ) {
                // The label uses the same snapTo test as onClick, so the text always matches the
                // action.
                Text(
                    if (state.snapTo != null) "უახლოეს წერტილზე გადატანა" else "მისამართის დადასტურება",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Draws a 42 dp circle in the background color with a TextButton inside that handles the click;
 * clipping the Box keeps the button's ripple inside the circle.
 */
@Composable
private fun RoundButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(42.dp).clip(CircleShape).background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        TextButton(onClick = onClick) { Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
    }
}
