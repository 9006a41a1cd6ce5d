/*
 * Tests where the app opens from a stored session, and sign-in by code. The test reads the code
 * the backend generated and moves the backend's clock past its 60 s resend window. launch starts
 * the app, optionally with a token, and close ends it before the next launch in the same test.
 */
package ge.nikadigital.flashpay.passenger

import androidx.compose.ui.graphics.Color
import ge.nikadigital.flashpay.passenger.data.TokenStore
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start and session restore, sign-in by code. */
class SignInJobsTest : AppTest() {
    @Test fun `restore opens the name screen, Pickup past 24 h, and drops a refused token`() {
        // A session whose passenger has no name opens the name screen.
        launch(backend.signIn(nextPhone()))
        waitFor("გაგვაცანი თავი")
        close()
        val phone = nextPhone()
        val token = backend.signIn(phone, "ნიკა")
        // A ride that finished 25 h ago is outside the 24 h window, so the app opens Pickup
        // instead of the rating.
        backend.addFinishedRide(phone, doneAt = System.currentTimeMillis() - 25 * 3_600_000L)
        launch(token)
        waitFor("მისამართის დადასტურება")
        close()
        // The backend refuses an unknown token, and the app returns to sign-in and drops the
        // stored token.
        launch("revoked-token")
        waitFor("კოდის მიღება")
        until { TokenStore(app).token == null }
    }

    @Test fun `a passenger signs in by code and gives a name`() {
        launch()
        assertEquals(Color.White, colorOf("შესვლა"))
        type("phone", "555 12 34 56")
        tap("კოდის მიღება")
        waitFor("სატესტო კოდი", substring = true)
        shows("ხელახლა გაგზავნა 60 წამში")
        val code = backend.codeFor("+995555123456")!!
        // Each digit is raised by one with 9 wrapping to 0, so 123459 becomes 234560 and the typed
        // code is always wrong.
        type("code", code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        tap("დადასტურება")
        assertEquals(taxiYellow, colorOf("კოდი არასწორია", substring = true))
        type("code", code)
        tap("დადასტურება")
        waitFor("გაგვაცანი თავი")
        assertNotNull(TokenStore(app).token)
        // One letter is refused, so the stored name stays empty. The second letter is appended to
        // make "ნი", which is saved.
        type("name", "ნ")
        tap("შენახვა")
        assertEquals("", backend.passenger("+995555123456")!!.name)
        type("name", "ი")
        tap("შენახვა")
        waitFor("მისამართის დადასტურება")
        assertEquals("ნი", backend.passenger("+995555123456")!!.name)
    }

    @Test fun `resend waits for the countdown, and a refused request starts the server's wait`() {
        launch()
        type("phone", "555765432")
        tap("კოდის მიღება")
        waitFor("სატესტო კოდი", substring = true)
        advance(30_000)
        assertFalse(has("ხელახლა გაგზავნა 60 წამში"))
        shows("წამში", substring = true)
        tap("ნომრის შეცვლა")
        // A second request for the same number within 60 s is refused with a wait. The wait is
        // shown instead of a test code.
        tap("კოდის მიღება")
        waitFor("ხელახლა ცდა", substring = true)
        assertFalse(has("სატესტო კოდი", substring = true))
        var skew = 61_000L
        // The backend's clock runs 61 s ahead while the app's time also moves 61 s, so both
        // windows have passed. The skew is raised to 122 s before the resend.
        backend.clock = { System.currentTimeMillis() + skew }
        try {
            advance(61_000)
            tap("კოდის მიღება")
            waitFor("ხელახლა გაგზავნა 60 წამში")
            val first = backend.codeFor("+995555765432")
            advance(61_000)
            skew = 122_000L
            tap("კოდის ხელახლა გაგზავნა")
            until { backend.codeFor("+995555765432") != first }
            waitFor("ხელახლა გაგზავნა 60 წამში")
        } finally {
            // The real clock is restored, so other tests are not affected.
            backend.clock = { System.currentTimeMillis() }
        }
        assertNull(TokenStore(app).token)
    }
}
