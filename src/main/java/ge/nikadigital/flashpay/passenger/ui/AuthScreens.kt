package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashpay.passenger.AppState
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow

/** Sign-in step 1: the local number after a fixed +995. */
@Composable
fun PhoneScreen(state: AppState, onPhone: (String) -> Unit, onSubmit: () -> Unit) {
    AuthPage("შესვლა", "შეიყვანე ტელეფონის ნომერი — SMS-ით კოდს გამოგიგზავნით.") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("+995", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.size(10.dp))
            OutlinedTextField(
                value = state.phone, onValueChange = onPhone,
                modifier = Modifier.weight(1f).testTag("phone"),
                label = { Text("ტელეფონის ნომერი") }, placeholder = { Text("5XX XXX XXX") },
                singleLine = true, shape = RoundedCornerShape(14.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
        }
        Messages(state.error, state.notice)
        if (state.resendIn > 0) Wait("ხელახლა ცდა ${state.resendIn} წამში")
        Spacer(Modifier.height(16.dp))
        MainButton("კოდის მიღება", state.phoneReady && !state.busy, onSubmit)
    }
}

/** Sign-in step 2: the 6-digit SMS code, resend after the countdown, back to the number. */
@Composable
fun CodeScreen(state: AppState, onCode: (String) -> Unit, onVerify: () -> Unit, onBack: () -> Unit, onResend: () -> Unit) {
    AuthPage("კოდი", "კოდი გაიგზავნა ნომერზე ${state.fullPhone}") {
        OutlinedTextField(
            value = state.code, onValueChange = onCode,
            modifier = Modifier.fillMaxWidth().testTag("code"),
            label = { Text("6-ნიშნა კოდი") }, singleLine = true, shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        state.devCode?.let { Text("სატესტო კოდი: $it", Modifier.padding(top = 6.dp), color = taxiYellow) }
        Messages(state.error, state.notice)
        Spacer(Modifier.height(16.dp))
        MainButton("დადასტურება", state.codeReady && !state.busy, onVerify)
        Spacer(Modifier.height(8.dp))
        if (state.resendIn > 0) Wait("ხელახლა გაგზავნა ${state.resendIn} წამში")
        TextButton(onClick = onResend, enabled = state.resendIn == 0, modifier = Modifier.fillMaxWidth()) {
            Text("კოდის ხელახლა გაგზავნა")
        }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("ნომრის შეცვლა") }
    }
}

/** Sign-in step 3 for a new passenger: the name (at least 2 letters). */
@Composable
fun NameScreen(state: AppState, onName: (String) -> Unit, onSave: () -> Unit) {
    AuthPage("გაგვაცანი თავი", "მძღოლი ამ სახელით მოგმართავს.") {
        OutlinedTextField(
            value = state.name, onValueChange = onName,
            modifier = Modifier.fillMaxWidth().testTag("name"),
            label = { Text("სახელი") }, singleLine = true, shape = RoundedCornerShape(14.dp),
        )
        Messages(state.error)
        Spacer(Modifier.height(16.dp))
        MainButton("შენახვა", state.nameReady && !state.busy, onSave)
    }
}

@Composable
private fun AuthPage(title: String, hint: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(48.dp))
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        content()
    }
}

@Composable
private fun Wait(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}
