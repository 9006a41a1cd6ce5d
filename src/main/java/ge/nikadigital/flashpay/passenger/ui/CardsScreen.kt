/*
 * Shows the passenger's saved cards from AppState and reports what the user picks through
 * callbacks; it never changes AppState itself. Each card row keeps its own confirmation flag, so
 * removing a card takes two taps, and only the second tap calls onRemove with the card id. The
 * list only changes when the caller updates state.cards. Below the list, the add button calls
 * onAddCard and is disabled while state.addingCard is true.
 */
package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow

/**
 * Saved cards: lists the passenger's saved cards, lets each one be removed
 * after a confirmation, and offers a button to add a new card.
 */
@Composable
fun CardsScreen(
    state: AppState,
    onBack: () -> Unit,
    /** Starts adding a new card. */
    onAddCard: () -> Unit,
    /** Confirmed removal of a saved card by id. */
    onRemove: (Int) -> Unit,
) {
    Page("ბარათები", onBack) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top) {
            // An empty list shows one placeholder line instead of rows, while the add button and
            // the note below still appear in both cases.
            if (state.cards.isEmpty()) {
                Text(
                    "შენახული ბარათი არ გაქვს.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            } else {
                // The remember call inside this loop is keyed by card.id, so its confirmation flag
                // resets when a different card moves into the same loop position. For example,
                // after the first card is removed, the card that shifts up starts without the
                // prompt.
                for (card in state.cards) {
                    // Two-tap removal: the row shows a prompt before the card is removed.
                    var confirming by remember(card.id) { mutableStateOf(false) }
                    Row(
                        Modifier
                            .padding(vertical = 6.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("💳", fontSize = 18.sp)
                        Spacer(Modifier.size(10.dp))
                        // A weight of 1f lets the text column take the remaining width, which
                        // keeps the action buttons at the row's end.
                        Column(Modifier.weight(1f)) {
                            // A null mask falls back to a generic label, so a row always has a
                            // title.
                            Text(
                                card.mask ?: "ბარათი",
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // The brand line appears only when brand is non-null and not blank; an
                            // empty or whitespace-only brand leaves just the title.
                            card.brand?.takeIf { it.isNotBlank() }?.let {
                                Text(
                                    it,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // While the flag is set, the prompt and its two buttons replace the single
                        // remove button in the same row.
                        if (confirming) {
                            Text(
                                "დარწმუნებული ხარ?",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Spacer(Modifier.size(6.dp))
                            // This tap does not clear the flag, so the prompt stays visible until
                            // the caller drops the card from state.cards and the row disappears.
                            OutlinedButton(onClick = { onRemove(card.id) }) { Text("დიახ") }
                            Spacer(Modifier.size(4.dp))
                            // Cancelling only clears the local flag, and nothing is reported to
                            // the caller.
                            OutlinedButton(onClick = { confirming = false }) { Text("არა") }
                        } else {
                            OutlinedButton(onClick = { confirming = true }) { Text("წაშლა") }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The button stays disabled for as long as state.addingCard is true, so onAddCard
            // cannot fire again until the caller clears that flag.
            Button(
                onClick = onAddCard,
                enabled = !state.addingCard,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
            ) {
                // The label comes from addCardLabel, which receives the whole state rather than a
                // fixed string.
                addCardLabel(state)
            }
            Spacer(Modifier.height(10.dp))
            // This note is always shown under the button, whether or not any cards exist.
            Text(
                "დამატებისას ბანკი 1 ₾-ს დაამოწმებს და მაშინვე დაგიბრუნებთ. საჭიროა ნამდვილი ბარათი.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
