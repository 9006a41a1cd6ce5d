/*
 * Renders the referral screen for the passenger app from fields of AppState, and reports user
 * actions back through callbacks without changing any state itself. The screen shows the user's
 * own code with share and copy buttons, an invited-friends count, and, when allowed, a field for
 * entering someone else's code. While referral data is null, the reward and code show placeholders
 * and the share and copy buttons stay disabled. The caller owns the input text, the busy flag and
 * the result message, and must write them back into AppState for the screen to update.
 */
package ge.nikadigital.flashpay.passenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow

/**
 * Builds one plain-text message that embeds the code, the formatted reward and the invite link,
 * then opens the system share sheet from the given context.
 */
private fun shareInvite(ctx: Context, code: String, link: String, reward: String) {
    val text = "მოგიწვიე FlashTaxi-ზე 🚕\nჩამოტვირთე აპი, შეიყვანე კოდი $code და პირველი მგზავრობა უფასოა " +
        "($reward ₾-მდე).\n$link"
    // An ACTION_SEND intent with type text/plain can be received by any installed app that accepts
    // shared text.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapping the intent in createChooser makes the picker appear on every share rather than
    // reusing a default app.
    ctx.startActivity(Intent.createChooser(send, "მოწვევა"))
}

/**
 * Has no state of its own: every value comes from state, and back, typing and apply are passed to
 * the caller.
 */
@Composable
fun ReferralScreen(
    state: AppState,
    onBack: () -> Unit,
    onInput: (String) -> Unit,
    onApply: () -> Unit,
) {
    val ctx = LocalContext.current
    // A null referral means the data is not available yet, so every use below falls back or is
    // hidden.
    val r = state.referral

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(horizontal = 18.dp),
    ) {
        Row(
            Modifier.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("←", fontWeight = FontWeight.Bold, fontSize = 20.sp) }
            Text("მოიწვიე მეგობარი", style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(8.dp))
        // When r is null the reward amount reads "—" instead of a number.
        Text(
            "მოიწვიე მეგობარი — ${r?.let { gel(it.reward_gel) } ?: "—"} ₾-მდე უფასო მგზავრობა ორივესთვის. " +
                "მეგობარი კოდით რეგისტრირდება, პირველ მგზავრობას გააკეთებს — და შენც გერგება ბონუსი.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(20.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("შენი კოდი", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(6.dp))
            // Three cases: r null gives "…", a blank code gives "—", and otherwise the code itself
            // is shown, for example "7K2PQ8".
            Text(r?.code?.let { if (it.isBlank()) "—" else it } ?: "…",
                color = taxiYellow, fontSize = 38.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
        }

        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Enabled only when the code is non-blank, so a missing or empty code cannot be
            // shared; the r?.let guard also makes a null r do nothing.
            Button(
                onClick = { r?.let { shareInvite(ctx, it.code, it.invite_link, gel(it.reward_gel)) } },
                enabled = r?.code?.isNotBlank() == true,
                modifier = Modifier.weight(1f).height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
            ) { Text("გაგზავნა", fontWeight = FontWeight.Bold) }
            OutlinedButton(
                onClick = {
                    r?.let {
                        // Only the raw code is copied, not the invite link or the share text.
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("code", it.code))
                    }
                },
                enabled = r?.code?.isNotBlank() == true,
                modifier = Modifier.weight(1f).height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("კოპირება") }
        }

        // Hidden both when r is null and when the count is zero, so a new user sees no "0 friends"
        // line.
        if (r != null && r.invited_count > 0) {
            Spacer(Modifier.height(14.dp))
            Text(
                "მოწვეული მეგობრები: ${r.invited_count}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Shown only when the backend flag is exactly true; a null r or a false flag hides the
        // whole entry section.
        if (r?.can_enter_code == true) {
            Spacer(Modifier.height(24.dp))
            Text("გაქვს მეგობრის კოდი?", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "შეიყვანე კოდი და პირველი მგზავრობა უფასო იქნება (ბარათით).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A controlled field: it shows state.referralInput, and each keystroke goes only
                // to onInput, so the text stays unchanged unless the caller writes it back.
                OutlinedTextField(
                    value = state.referralInput,
                    onValueChange = onInput,
                    placeholder = { Text("მაგ: 7K2PQ8") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // onApply takes no argument, so the caller must read the code from its own state;
                // the button is disabled for blank or whitespace-only input and while a request is
                // busy, which prevents double submission.
                Button(
                    onClick = onApply,
                    enabled = state.referralInput.isNotBlank() && !state.referralBusy,
                    modifier = Modifier.height(56.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ink, contentColor = taxiYellow),
                ) {
                    if (state.referralBusy) {
                        // The spinner replaces the label while busy.
                        CircularProgressIndicator(Modifier.height(20.dp), color = taxiYellow, strokeWidth = 2.dp)
                    } else {
                        Text("გამოყენება")
                    }
                }
            }
        }

        // Result or error message; success messages start with "✓".
        val msg = state.referralMsg
        if (msg != null) {
            Spacer(Modifier.height(10.dp))
            // Only the prefix decides the color: "✓ …" is drawn in yellow, and any other text,
            // including an empty string, uses the error color.
            val isSuccess = msg.startsWith("✓")
            Text(
                msg,
                color = if (isSuccess) taxiYellow else MaterialTheme.colorScheme.error,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}
