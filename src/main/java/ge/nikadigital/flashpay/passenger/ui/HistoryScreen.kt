package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.data.HistoryOrder
import java.util.Locale

/** Past rides; one opened shows its details and, when it can be rated, a rate button. */
@Composable
fun HistoryScreen(
    state: AppState,
    onBack: () -> Unit,
    onOpen: (Int) -> Unit,
    onClose: () -> Unit,
    onRate: (HistoryOrder) -> Unit,
) {
    val open = state.history.firstOrNull { it.id == state.historyOpen }
    Page("ჩემი მგზავრობები", onBack) {
        Column(Modifier.padding(horizontal = 16.dp)) { Messages(state.error) }
        when {
            open != null -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant).padding(14.dp),
                ) {
                    Text("${gel(open.price)} ₾", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text(historyStatus(open.status), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(8.dp))
                    Text("საიდან: ${open.from.address}")
                    Text("სად: ${open.to.address}")
                    Text(shortTime(open.created_at))
                    Text(String.format(Locale.ROOT, "%.1f კმ · %d წთ", open.distance_km, open.duration_min))
                    open.driver_name?.let { Text("მძღოლი: $it") }
                }
                Spacer(Modifier.height(14.dp))
                if (open.can_rate) MainButton("შეფასება", true, { onRate(open) })
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("დახურვა") }
            }
            state.history.isEmpty() -> EmptyNote(if (state.historyBusy) "იტვირთება…" else "მგზავრობები ჯერ არ გაქვს.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(state.history) { h ->
                    Row(Modifier.fillMaxWidth().clickable { onOpen(h.id) }.padding(16.dp, 10.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${h.from.address} → ${h.to.address}", maxLines = 2, overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                shortTime(h.created_at) + " · " + historyStatus(h.status),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                            )
                        }
                        Text("${gel(h.price)} ₾", fontWeight = FontWeight.SemiBold)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                }
            }
        }
    }
}

private fun historyStatus(status: String): String = when (status) {
    "done" -> "დასრულდა"
    "cancelled" -> "გაუქმდა"
    "expired" -> "მძღოლი ვერ მოიძებნა"
    else -> status
}
