/*
 * Renders the post-ride rating screen from an AppState: the finished ride's summary, a five-star
 * picker, rating tags, a comment field, and submit and skip buttons. The screen keeps no state of
 * its own. Every tap or keystroke goes out through the callbacks, and stars, selected tags or
 * comment text change only when the caller passes a new AppState back in. TagWrap lays the chosen
 * tag list out in rows of two, and nothing is drawn while state.finished is null.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow
import java.util.Locale

/**
 * Shown when the rating is 4 or 5; BAD_TAGS below is shown for 1 to 3. Each string is passed to
 * onTag as it is and is matched against state.rateTags by equality.
 */
private val GOOD_TAGS = listOf("სუფთა მანქანა", "თავაზიანი მძღოლი", "უსაფრთხო მართვა", "დროულად მოვიდა")
private val BAD_TAGS = listOf("დაგვიანა", "უხეში მართვა", "ჭუჭყიანი მანქანა", "გზა აურია")

@Composable
fun DoneScreen(
    state: AppState,
    onStars: (Int) -> Unit,
    onTag: (String) -> Unit,
    onComment: (String) -> Unit,
    onSubmit: () -> Unit,
    onSkip: () -> Unit,
) {
    // The early return leaves the composable empty when there is no finished ride, so o is
    // non-null for every field read below.
    val o = state.finished ?: return
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(28.dp))
        Box(
            Modifier.align(Alignment.CenterHorizontally).size(56.dp).background(taxiYellow, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("✓", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = ink)
        }
        Spacer(Modifier.height(12.dp))
        Text("მგზავრობა დასრულდა", style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text("${gel(o.price)} ₾ · ნაღდი", style = MaterialTheme.typography.displayLarge,
            fontSize = 34.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        // Builds the subtitle only from the parts that exist: a null driver name and a zero or
        // negative distance or duration are dropped. Locale.ROOT keeps a dot decimal on every
        // device, so 3.46 prints as 3.5. With the name null, distance 0 and duration 12, only the
        // minutes part remains, with no separator. If all three drop, the text is empty.
        val meta = listOfNotNull(
            o.driver_name,
            if (o.distance_km > 0) String.format(Locale.ROOT, "%.1f კმ", o.distance_km) else null,
            if (o.duration_min > 0) "${o.duration_min} წთ" else null,
        ).joinToString(" · ")
        Text(meta, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)

        Spacer(Modifier.height(28.dp))
        Text("როგორი იყო მგზავრობა?", style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // Star v is filled when v <= state.stars, so stars 3 fills the first three and stars 0
        // fills none. Tapping star v reports v through onStars, and the row redraws only once the
        // caller updates state.stars.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            (1..5).forEach { v ->
                Text(
                    text = if (v <= state.stars) "★" else "☆",
                    fontSize = 38.sp,
                    color = if (v <= state.stars) taxiYellow else MaterialTheme.colorScheme.outline,
                    modifier = Modifier.clip(CircleShape).clickable { onStars(v) }.padding(horizontal = 6.dp),
                )
            }
        }

        // Tags and the comment field stay hidden until a star is chosen. The threshold of 4 picks
        // both the tag list and the prompt, so moving from 4 stars to 3 swaps the list.
        if (state.stars > 0) {
            Spacer(Modifier.height(18.dp))
            val tags = if (state.stars >= 4) GOOD_TAGS else BAD_TAGS
            Text(
                if (state.stars >= 4) "რა მოგეწონა?" else "რა არ იყო კარგად?",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Highlighting comes only from membership in state.rateTags, and TagWrap never changes
            // that set itself.
            TagWrap(tags, state.rateTags, onTag)
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = state.rateComment, onValueChange = onComment,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("კომენტარი (არჩევითი)") },
                minLines = 2,
                shape = RoundedCornerShape(14.dp),
            )
        }

        Spacer(Modifier.height(22.dp))
        // Submit needs at least one star and no request in progress (state.busy). The skip button
        // below stays enabled in every state.
        Button(
            onClick = onSubmit, enabled = !state.busy && state.stars > 0,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
        ) { Text("შეფასება") }
        TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
            Text("გამოტოვება", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(20.dp))
    }
}

/** 2-column wrap of tap tags. */
@Composable
private fun TagWrap(tags: List<String>, selected: Set<String>, onTag: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) splits the list into rows of two; four tags give two full rows, and five give
        // a last row holding one tag.
        tags.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                pair.forEach { t ->
                    val on = t in selected
                    // weight(1f) gives each tag an equal share of the row width.
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(if (on) taxiYellow else MaterialTheme.colorScheme.surfaceVariant)
                            .border(1.dp, if (on) taxiYellow else MaterialTheme.colorScheme.outline,
                                RoundedCornerShape(12.dp))
                            .clickable { onTag(t) }
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(t, fontSize = 13.sp, textAlign = TextAlign.Center,
                            color = if (on) ink else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // For a lone last tag, the weighted spacer takes the empty half, so the tag keeps
                // the same width as the tags above instead of stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
