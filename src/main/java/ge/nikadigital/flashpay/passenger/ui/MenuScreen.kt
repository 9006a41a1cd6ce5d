/*
 * Renders the passenger menu and profile screens from a shared AppState, and keeps no state of its
 * own. Every tap is passed out through a callback, so the caller must update AppState for anything
 * on screen to change. MenuScreen shows an avatar initial, the name, the phone and the wallet
 * balance above a list of navigation rows. ProfileScreen edits the name, shows save errors and
 * opens DeleteConfirm whenever state.deleteAsking is true. While state.busy is set, the save and
 * delete-confirm buttons are disabled.
 */
package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow

@Composable
fun MenuScreen(
    state: AppState,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onHistory: () -> Unit,
    onSaved: () -> Unit,
    onCards: () -> Unit,
    onWallet: () -> Unit,
    onReferral: () -> Unit,
    onHelp: () -> Unit,
    onLogout: () -> Unit,
) {
    Page("მენიუ", onBack) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp, 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(46.dp).background(taxiYellow, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Leading whitespace is trimmed before taking the first character, so " anna"
                // gives "A". An empty or whitespace-only name gives "", which the next line
                // replaces with "?". uppercase() can return more than one character for some
                // letters, for example "ß" becomes "SS".
                val initial = state.name.trim().take(1).uppercase()
                Text(
                    initial.ifBlank { "?" },
                    color = ink,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
            }
            Spacer(Modifier.size(12.dp))
            Column {
                // A blank or whitespace-only name shows a fixed label instead. This matches the
                // "?" shown in the avatar.
                Text(
                    state.name.ifBlank { "სახელის გარეშე" },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    state.fullPhone,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        MenuRow("👤", "პროფილი", "სახელი და ნომერი", onClick = onProfile)
        MenuRow("🕘", "ჩემი მგზავრობები", "ისტორია და ჩეკები", onClick = onHistory)
        MenuRow("⭐", "შენახული მისამართები", "სახლი, სამსახური", onClick = onSaved)
        MenuRow("💳", "ბარათები", "გადახდის ბარათები", onClick = onCards)
        // The balance text is rebuilt through gel on each recomposition, so it follows
        // state.walletBalance.
        MenuRow("👛", "საფულე", "ბალანსი: ${gel(state.walletBalance)} ₾", onClick = onWallet)
        MenuRow("🎁", "მოიწვიე მეგობარი", "ორივემ მიიღეთ უფასო მგზავრობა", onClick = onReferral)
        MenuRow("💬", "დახმარება", "დაგვირეკე ან მოგვწერე", onClick = onHelp)
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        // Logout is the only row with danger set, and it has no subtitle. The divider above sets
        // it apart from the navigation rows.
        MenuRow("⇥", "გასვლა", onClick = onLogout, danger = true)
        Spacer(Modifier.height(16.dp))
        Text(
            "FlashTaxi 0.1.0-dev",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}

@Composable
fun ProfileScreen(
    state: AppState,
    onNameChange: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onAskDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onDismissDelete: () -> Unit,
) {
    Page("პროფილი", onBack) {
        Column(Modifier.padding(16.dp, 0.dp)) {
            Spacer(Modifier.height(8.dp))
            Text("სახელი", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            // The field is controlled: it displays state.name and sends each edit to onNameChange.
            // If the caller does not write the new value back into state, typing has no visible
            // effect.
            OutlinedTextField(
                value = state.name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                supportingText = { Text("გაიხსენე გვარი, იასნად ჩანდეს") },
            )
            Spacer(Modifier.height(12.dp))
            Text("ტელეფონი", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Text(state.fullPhone, style = MaterialTheme.typography.bodyLarge)
            Text(
                "ნომრის შესაცვლელად დაგვირეკე — ის ანგარიშის გასაღებია",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The spacer sits inside let, so no gap is left when there is no error.
            state.error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            Spacer(Modifier.height(20.dp))
            // The button needs both conditions. It stays disabled while a request is busy, so a
            // second tap cannot start another save until state.busy clears. It also stays disabled
            // until state.nameReady allows the current name.
            Button(
                onClick = onSave,
                enabled = !state.busy && state.nameReady,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
            ) {
                Text("შენახვა", fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(28.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(12.dp))
            // This button only reports the request through onAskDelete. The dialog appears once
            // the caller sets state.deleteAsking.
            TextButton(
                onClick = onAskDelete,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("ანგარიშის წაშლა", color = MaterialTheme.colorScheme.error)
            }
            Text(
                "წაშლის შემდეგ სახელი, ნომერი და შენახული მისამართები ქრება. მგზავრობების ჩანაწერი ბუღალტერიისთვის რჩება, მაგრამ შენზე მითითების გარეშე.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(20.dp))
        }
    }

    // The dialog is placed outside Page, so it overlays the whole screen. It stays open as long as
    // deleteAsking is true, and only the caller, responding to onConfirmDelete or onDismissDelete,
    // can clear that flag.
    if (state.deleteAsking) {
        DeleteConfirm(state.busy, onConfirmDelete, onDismissDelete)
    }
}

@Composable
private fun DeleteConfirm(
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside the dialog, the back action and the cancel button all route to onDismiss. Only
    // the confirm button depends on busy: it is disabled during a request, while cancel stays
    // enabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) {
                Text("წავშალო", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("გაუქმება") }
        },
        title = { Text("ანგარიშის წაშლა") },
        text = {
            Text(
                "ანგარიში წაიშლება — სახელი, ნომერი და შენახული მისამართები. საფულის ბალანსი დაიარქივება. გაგრძელება?",
            )
        },
    )
}
