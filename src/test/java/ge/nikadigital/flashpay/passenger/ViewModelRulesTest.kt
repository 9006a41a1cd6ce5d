/*
 * Exercises AppViewModel directly, without the UI, against the shared test backend, and checks how
 * TokenStore saves the token. model() stores or clears a session token, builds the view model and
 * waits until it has left Loading and Done. await runs the main looper in 400 ms slices and sleeps
 * briefly so answers from network threads can land, and fails after 10 s of real time.
 */
package ge.nikadigital.flashpay.passenger

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ge.nikadigital.flashpay.passenger.data.Api
import ge.nikadigital.flashpay.passenger.data.TokenStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's guards and the stored token, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "not reached" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(20)
        }
    }

    private fun model(session: Boolean): AppViewModel {
        val backend = AppTest.server
        TokenStore(app).token = if (session) backend.signIn(AppTest.nextPhone(), "ნიკა") else null
        // The token is written before the view model is built, so the model starts with that
        // session or with none.
        return AppViewModel(app).also { vm -> await { vm.state.value.screen != Screen.Loading && vm.state.value.screen != Screen.Done } }
    }

    @Test fun `a second tap while a code is requested sends nothing, and typed digits are filtered`() {
        val vm = model(session = false)
        // Only digits are kept and cut to nine: 55500077799 becomes 555000777.
        vm.onPhone("5a5-5 00 07 7799")
        assertEquals("555000777", vm.state.value.phone)
        vm.requestCode()
        // A second request within 60 s would be refused by the backend and set an error, so a null
        // error shows that only one request was sent.
        vm.requestCode()
        await { vm.state.value.screen == Screen.Code }
        await { !vm.state.value.busy }
        assertNull(vm.state.value.error)
    }

    @Test fun `a zero top-up is ignored, stars stay in 1 to 5, and bonus amounts round to cents`() {
        val vm = model(session = true)
        // A zero amount never starts a top-up, so walletBusy stays false.
        vm.topupWallet(0.0)
        assertFalse(vm.state.value.walletBusy)
        vm.setStars(0)
        assertEquals(1, vm.state.value.stars)
        vm.setStars(9)
        assertEquals(5, vm.state.value.stars)
        // gel2 rounds to cents and drops a bare zero: 3.456 → 3.46, 5.0 → 5, 3.5 → 3.5.
        assertEquals(listOf("3.46", "5", "3.5"), listOf(3.456, 5.0, 3.5).map(vm::gel2))
    }

    @Test fun `a refused add-card or save releases its button`() {
        val vm = model(session = true)
        vm.panEnded()
        // Waiting for the pickup address makes sure the session works before it is logged out.
        await { vm.state.value.pickAddress.isNotBlank() }
        // After logout the token is unknown to the backend, so adding a card and saving a place
        // both fail. Each must clear its busy flag and set an error.
        runBlocking { Api.logout(vm.state.value.token) }
        vm.addCard()
        await { !vm.state.value.addingCard }
        assertNotNull(vm.state.value.error)
        vm.saveCurrentPickup("home")
        await { !vm.state.value.savedBusy && vm.state.value.error != null }
    }

    @Test fun `the token store keeps a token and reads blank as none`() {
        TokenStore(app).token = "abc"
        assertEquals("abc", TokenStore(app).token)
        // A blank token is stored as none: the key is removed, not saved.
        TokenStore(app).token = "  "
        assertNull(TokenStore(app).token)
        assertFalse(app.getSharedPreferences("flashpay_passenger", 0).contains("token"))
        TokenStore(app).token = "abc"
        TokenStore(app).clear()
        assertNull(TokenStore(app).token)
    }
}
