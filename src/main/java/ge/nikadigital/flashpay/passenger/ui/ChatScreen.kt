package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.nikadigital.flashpay.passenger.AppState

/** Chat with the driver of the current order. */
@Composable
fun ChatScreen(state: AppState, onClose: () -> Unit, onSend: (String) -> Unit) {
    val list = rememberLazyListState()
    val n = state.chatMessages.size
    LaunchedEffect(n) { if (n > 0) list.scrollToItem(n - 1) }
    Page(state.order?.driver?.name?.ifBlank { null }?.let { "ჩატი · $it" } ?: "ჩატი მძღოლთან", onClose) {
        when {
            n == 0 && state.chatLoading -> EmptyNote("იტვირთება…")
            n == 0 -> EmptyNote("შეტყობინებები ჯერ არ არის")
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = list) {
            items(state.chatMessages) { m -> Bubble(m.body, m.sender == "passenger", m.created_at) }
        }
        Column(Modifier.padding(horizontal = 16.dp)) { Messages(state.error) }
        SendRow("chat_input", state.chatBusy, onSend)
    }
}
