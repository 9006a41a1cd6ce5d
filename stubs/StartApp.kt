/*
 * The start command's entry (README: `mvn -B test -Dtest=StartApp`), not a test: it starts the
 * backend stand-in (Backend.kt) on loopback, points data/Api at it through the "flashpay.api"
 * setting, launches the real MainActivity under Robolectric (the phone's stand-in here) and prints
 * the texts of the first screen that the app's own start shows.
 */
package ge.nikadigital.flashpay.passenger.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import ge.nikadigital.flashpay.passenger.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val backend = Backend().start()
        System.setProperty("flashpay.api", backend.base)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(30_000) { texts().isNotEmpty() }
            println("== the app's first screen (backend stand-in at ${backend.base}) ==")
            texts().forEach { println("  $it") }
        }
        backend.stop()
    }

    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
}
