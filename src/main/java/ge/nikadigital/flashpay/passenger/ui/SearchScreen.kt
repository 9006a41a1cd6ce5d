package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.SearchFor
import ge.nikadigital.flashpay.passenger.data.SavedPlace
import ge.nikadigital.flashpay.passenger.data.Suggestion
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow
import java.util.Locale

/** Address search for the destination or, from "change", the pickup point. */
@Composable
fun SearchScreen(
    state: AppState,
    onQuery: (String) -> Unit,
    onPick: (Suggestion) -> Unit,
    onClose: () -> Unit,
    onEditOrigin: () -> Unit,
    onPickSavedPlace: (SavedPlace) -> Unit,
) {
    val origin = state.searchFor == SearchFor.Origin
    Page(if (origin) "საიდან?" else "სად მიდიხარ?", onClose) {
        OutlinedTextField(
            value = state.query, onValueChange = onQuery,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("query"),
            label = { Text("მისამართის ძებნა") }, singleLine = true, shape = RoundedCornerShape(14.dp),
        )
        Column(Modifier.padding(horizontal = 16.dp)) {
            Messages(state.error)
            if (state.searching || state.busy) Text("ვეძებ…", Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            if (!origin) item {
                PlaceRow("📍", "საიდან: " + state.pickAddress.ifBlank { "ბათუმი" }, null, "შეცვლა", onEditOrigin)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            }
            items(state.saved) { p ->
                PlaceRow(kindIconOf(p.kind), p.label, p.address, null) { onPickSavedPlace(p) }
            }
            items(state.suggestions) { s ->
                PlaceRow("•", s.main, listOfNotNull(s.secondary.ifBlank { null }, distance(s.distance_m)).joinToString(" · "), null) { onPick(s) }
            }
        }
    }
}

@Composable
private fun PlaceRow(icon: String, title: String, subtitle: String?, action: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) Text(
                subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
        action?.let { Text(it, color = taxiYellow) }
    }
}

/** 350 → "350 მ", 1234 → "1.2 კმ", 0 → null. */
private fun distance(m: Int): String? = when {
    m <= 0 -> null
    m < 1000 -> "$m მ"
    else -> String.format(Locale.ROOT, "%.1f კმ", m / 1000.0)
}
