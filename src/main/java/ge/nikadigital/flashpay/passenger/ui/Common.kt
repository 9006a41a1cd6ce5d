package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow

/** A car on the pickup map; heading in degrees, null when unknown. */
data class CarDot(val lat: Double, val lng: Double, val heading: Double?)

/** Full-screen page: back arrow + title header over a non-scrolling column. */
@Composable
fun Page(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        Row(Modifier.padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) {
                Text("←", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Spacer(Modifier.size(4.dp))
                Text("უკან")
            }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        content()
    }
}

/** A tappable menu line: emoji icon, title, optional subtitle; danger draws it in the error colour. */
@Composable
fun MenuRow(icon: String, title: String, subtitle: String? = null, onClick: () -> Unit, danger: Boolean = false) {
    val color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 18.sp, color = color)
        Spacer(Modifier.size(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = color, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Centred grey note for an empty list. */
@Composable
fun EmptyNote(text: String) {
    Text(
        text, Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
    )
}

/** The add-card button's label; says adding is under way while addingCard. */
@Composable
fun addCardLabel(state: AppState) {
    Text(if (state.addingCard) "ბარათი ემატება…" else "ბარათის დამატება", fontWeight = FontWeight.SemiBold)
}

/** Full-width yellow action button with a text label. */
@Composable
internal fun MainButton(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick, enabled = enabled, modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/** Error line (error colour) and notice line (yellow); nothing when both are null. */
@Composable
internal fun Messages(error: String?, notice: String? = null) {
    error?.let { Text(it, Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    notice?.let { Text(it, Modifier.padding(vertical = 6.dp), color = taxiYellow, fontSize = 13.sp) }
}

/** One message line: own lines on the right in yellow, the other side's on the left. */
@Composable
internal fun Bubble(body: String, own: Boolean, time: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(12.dp))
                .background(if (own) taxiYellow else MaterialTheme.colorScheme.surfaceVariant)
                .padding(10.dp, 6.dp),
        ) {
            Text(body, color = if (own) ink else MaterialTheme.colorScheme.onSurface)
            if (time.isNotBlank()) Text(
                shortTime(time), fontSize = 10.sp,
                color = if (own) ink.copy(alpha = 0.6f) else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Text input kept in the screen, with a send button; cleared after sending. */
@Composable
internal fun SendRow(tag: String, busy: Boolean, onSend: (String) -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(12.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f).testTag(tag),
            placeholder = { Text("შეტყობინება…") }, maxLines = 4, shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.size(8.dp))
        Button(
            onClick = { onSend(text); text = "" }, enabled = !busy && text.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
        ) { Text("გაგზავნა") }
    }
}

/** "2024-05-01T14:30:00Z" → "2024-05-01 14:30"; other strings as they are. */
internal fun shortTime(iso: String): String =
    if (iso.length >= 16 && iso[10] == 'T') iso.substring(0, 10) + " " + iso.substring(11, 16) else iso
