/*
 * Shows the wallet inside Page: the balance, one button per fixed top-up amount, a progress note
 * and errors, then the list of wallet movements. The top-up buttons pass their amount to onTopup
 * as a Double. They are disabled while state.walletBusy is set, so this screen offers no second
 * top-up while one is in progress. The screen holds no state: the header is a fixed Column and the
 * movements fill the rest in a LazyColumn.
 */
package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow

/**
 * The top-up amounts in lari. Each becomes an equal-width button, and an amount is converted to
 * Double only when its button is tapped.
 */
private val TOPUP_AMOUNTS = listOf(10, 20, 50)

/** Wallet: balance, a top-up of a fixed amount, and the movements. */
@Composable
fun WalletScreen(state: AppState, onBack: () -> Unit, onTopup: (Double) -> Unit) {
    Page("საფულე", onBack) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text("ბალანსი", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Text("${gel(state.walletBalance)} ₾", fontSize = 34.sp, fontWeight = FontWeight.Bold, color = taxiYellow)
            Text("შევსება", Modifier.padding(top = 12.dp, bottom = 6.dp), fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TOPUP_AMOUNTS.forEach { a ->
                    OutlinedButton(
                        onClick = { onTopup(a.toDouble()) }, enabled = !state.walletBusy,
                        modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                    ) { Text("$a ₾") }
                }
            }
            if (state.walletBusy) Text("მიმდინარეობს…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Messages(state.error)
            Text("მოძრაობა", Modifier.padding(top = 12.dp, bottom = 4.dp), fontWeight = FontWeight.SemiBold)
        }
        // With no movements, an empty note replaces the list. Otherwise the LazyColumn fills the
        // page below the fixed header column.
        if (state.walletItems.isEmpty()) EmptyNote("მოძრაობა ჯერ არ არის.")
        else LazyColumn(Modifier.fillMaxSize()) {
            items(state.walletItems) { w ->
                Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
                    Column(Modifier.weight(1f)) {
                        // A blank label falls back to the raw movement type.
                        Text(w.label.ifBlank { w.type })
                        // The time is included only when created_at is not null. A movement
                        // without one shows just its balance-after.
                        Text(
                            listOfNotNull(w.created_at?.let(::shortTime), "ნაშთი ${gel(w.balance_after)} ₾").joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                        )
                    }
                    // Only positive amounts get a plus sign and the yellow highlight. Zero and
                    // negative amounts get neither.
                    Text(
                        (if (w.amount > 0) "+" else "") + "${gel(w.amount)} ₾", fontWeight = FontWeight.SemiBold,
                        color = if (w.amount > 0) taxiYellow else MaterialTheme.colorScheme.onSurface,
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}
