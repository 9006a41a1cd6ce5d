/*
 * Base class for the app's Robolectric UI tests. It launches MainActivity with a chosen token and
 * offers find, wait, tap and type helpers over the Compose rule, all keyed by visible text or test
 * tag. One Backend is shared across every test in the JVM through the lazy server, which sets
 * flashpay.api to its base on first use. Every wait goes through until, which idles Compose before
 * each check and, on failure, reports the texts on screen. advance moves the main Looper's clock
 * so the app's timed work runs without real waiting.
 */
package ge.nikadigital.flashpay.passenger

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ge.nikadigital.flashpay.passenger.data.TokenStore
import ge.nikadigital.flashpay.passenger.stubs.Backend
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the real MainActivity under Robolectric against the backend stand-in, as a passenger does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule is empty because launch starts the activity through ActivityScenario, not through
     * the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val backend: Backend get() = server
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closes the activity after each test. Tests that launch twice call it themselves in between.
     */
    @After fun close() {
        scenario?.close()
        scenario = null
    }

    fun launch(token: String? = null) {
        // Reading base forces the lazy backend to start, which sets flashpay.api before the app
        // launches.
        server.base
        // The token is written before launch, so the app starts signed in, or signed out when it
        // is null.
        TokenStore(app).token = token
        // androidx keeps the first test's Application in a static factory; each test has its own.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Starts the app with the session of a passenger who has a name; returns the phone. */
    fun signedIn(name: String = "ნიკა", phone: String = nextPhone()): String {
        launch(backend.signIn(phone, name))
        return phone
    }

    /** Grants location and gives the framework's location service a fix there. */
    fun locatedAt(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 15f; time = System.currentTimeMillis()
        })
    }

    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = until { has(text, substring) }

    /**
     * Compose is idled before each check so pending recompositions apply. Any failure, a timeout
     * included, is rethrown with the screen's texts.
     */
    fun until(ms: Long = 15_000, condition: () -> Boolean) = try { rule.waitUntil(ms) { rule.waitForIdle(); condition() } } catch (e: Throwable) {
        throw AssertionError("screen: " + screen(), e)
    }

    /** The texts the screen shows, for failure messages. */
    fun screen() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }.joinToString(" | ")

    fun shows(text: String, substring: Boolean = false) = assertTrue(screen(), has(text, substring))

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitFor(text, substring)
        // When several nodes match, the first one is used.
        return rule.onAllNodesWithText(text, substring)[0]
    }

    /** The colour a text is drawn in. */
    fun colorOf(text: String, substring: Boolean = false): Color = mutableListOf<TextLayoutResult>().also {
        // Runs the node's GetTextLayoutResult action to capture its layout, then reads the colour
        // from the layout's input style.
        node(text, substring).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
    }[0].layoutInput.style.color

    fun tap(text: String, substring: Boolean = false) {
        // The scroll is attempted and its failure ignored, because a node outside a scrollable
        // container cannot be scrolled to.
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun type(tag: String, text: String) {
        until { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(tag).performTextInput(text)
        rule.waitForIdle()
    }

    /** The next activity the app started (Custom Tab, dialer, share), permission requests skipped. */
    fun nextStartedIntent(): Intent {
        var i: Intent? = null
        // Skips permission-request activities and keeps polling until some other started activity
        // appears.
        until { shadowOf(app).nextStartedActivity?.takeIf { !it.action.orEmpty().endsWith("REQUEST_PERMISSIONS") }?.also { i = it } != null }
        return i!!
    }

    /** A stand-in payment page opened in a Custom Tab; returns its URL. */
    fun customTabUrl(): String = nextStartedIntent().run {
        assertEquals(Intent.ACTION_VIEW, action)
        // The session extra marks a Custom Tab launch rather than a plain view intent.
        assertTrue(hasExtra("android.support.customtabs.extra.SESSION"))
        dataString!!.also { assertTrue(it, it.startsWith("${backend.root}/pay/")) }
    }

    /** Moves the app's clock on, so its debounces, polls and countdowns run. */
    fun advance(ms: Long) {
        // idleFor runs the tasks queued on the main Looper within that span of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    companion object {
        private var phones = 0
        /**
         * The counter keeps numbers apart within a run, and the nanoTime part varies them between
         * runs. For example, counter 1 with nanoTime % 1000 = 123 gives 1,123,001, so the phone is
         * +995551123001. takeLast(7) always keeps seven digits.
         */
        fun nextPhone() = "+99555" + (1_000_000 + ++phones + (System.nanoTime() % 1000) * 1000).toString().takeLast(7)
        /**
         * Started once per JVM on first use and shared by every test class, with flashpay.api set
         * to its base at that point.
         */
        val server: Backend by lazy { Backend().start().also { System.setProperty("flashpay.api", it.base) } }
    }
}
