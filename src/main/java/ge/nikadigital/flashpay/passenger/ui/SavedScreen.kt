/*
 * Renders the saved-places screen from an AppState snapshot and reports what the user does only
 * through callbacks, without changing any state itself. The top section shows the currently picked
 * address and two buttons that pass the kind "home" or "work" to onSaveCurrent. Below a divider
 * comes either an empty note or a lazy list of SavedRow entries, each of which forwards its place
 * id to onDelete. kindIconOf maps the same kind strings to the icon shown in each row, so these
 * literals must stay in step with the checks and callbacks here.
 */
package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.data.SavedPlace

/**
 * შენახული მისამართები: მიმდინარე წერტილის შენახვა სახლად/სამსახურად
 * და შენახული მისამართების სია წაშლის ღილაკით.
 */
@Composable
fun SavedScreen(
    state: AppState,
    onBack: () -> Unit,
    onSaveCurrent: (kind: String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // These flags only change the button labels; they do not disable saving, so a second "home"
    // save is still offered and its outcome is left to onSaveCurrent.
    val hasHome = state.saved.any { it.kind == "home" }
    val hasWork = state.saved.any { it.kind == "work" }

    Page("შენახული მისამართები", onBack) {
        // — მიმდინარე წერტილი + ორი შენახვის ღილაკი —
        Column(
            Modifier.padding(horizontal = 16.dp),
        ) {
            Text("მიმდინარე წერტილი", fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                state.pickAddress.ifBlank { "რუკაზე ჯერ არაფერია არჩეული" },
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(12.dp))
            Text("მიმდინარე წერტილის შენახვა:",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One flag gates both buttons: they are disabled while a save is in flight or when
                // the address is blank, and whitespace-only counts as blank.
                val ok = !state.savedBusy && state.pickAddress.isNotBlank()
                OutlinedButton(
                    onClick = { onSaveCurrent("home") },
                    enabled = ok, shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.weight(1f).height(46.dp),
                    content = {
                        Text(
                            if (hasHome) "🏠  სახლი შენახულია" else "🏠  სახლი",
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
                OutlinedButton(
                    onClick = { onSaveCurrent("work") },
                    enabled = ok, shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.weight(1f).height(46.dp),
                    content = {
                        Text(
                            if (hasWork) "💼  სამსახური შენახულია" else "💼  სამსახური",
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
            }
            // The error text and its spacer appear only when state.error is non-null, so no gap is
            // left otherwise.
            state.error?.let { error ->
                Spacer(Modifier.height(8.dp))
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            Spacer(Modifier.height(14.dp))
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline)

        if (state.saved.isEmpty()) {
            EmptyNote("ჯერ არაფერი გაქვს შენახული.\nშენახული მისამართი ძებნის ეკრანზე თავში გამოჩნდება.")
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Ids act as Compose item keys, so they must be unique within state.saved; a
                // repeated key makes LazyColumn throw. Keys also keep row identity stable when an
                // item is deleted.
                items(state.saved, key = { it.id }) { sp ->
                    SavedRow(sp, onDelete = { onDelete(sp.id) })
                }
            }
        }
    }
}

@Composable
private fun SavedRow(sp: SavedPlace, onDelete: () -> Unit) {
    // The row keeps the delete button on the right, with the text taking all the width left over.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(34.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(kindIconOf(sp.kind), fontSize = 15.sp) }
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the label and address the remaining width, so a long address is
        // ellipsized to one line instead of pushing the delete button off the row; the label has
        // no line limit.
        Column(Modifier.weight(1f)) {
            Text(sp.label, style = MaterialTheme.typography.bodyLarge)
            Text(sp.address, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // onDelete already captures this place's id, so the row itself needs no knowledge of ids.
        TextButton(onClick = onDelete, content = { Text("წაშლა") })
    }
}

/** kind → ხატულა. */
internal fun kindIconOf(kind: String): String = when (kind) {
    "home" -> "🏠"
    "work" -> "💼"
    else -> "📍"
}
