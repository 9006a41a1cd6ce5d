/*
 * Drives the passenger screens with a Compose test rule, from the Quote to the rating. The helpers
 * atPiazza, toQuote, placeOrder and orderRide bring each test to its starting screen. The backend
 * order they return is a live object, so the test reads it after the UI acts to check what the app
 * sent. Ride steps and notices change only when time is moved with advance or the main clock.
 * Texts are matched in Georgian exactly as the screens show them, so a changed label breaks the
 * test that looks for it.
 */
package ge.nikadigital.flashpay.passenger

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ge.nikadigital.flashpay.passenger.stubs.Order
import java.net.URL
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Quote and order, ride tracking, chat with the driver, rating. */
class OrderJobsTest : AppTest() {
    /** The total on the order button. */
    private fun total() = rule.onAllNodesWithText("გამოძახება · ", substring = true).fetchSemanticsNodes()[0]
        .config[SemanticsProperties.Text].first { it.startsWith("გამოძახება") }.text
        .removePrefix("გამოძახება · ").removeSuffix(" ₾").toDouble()

    @Test fun `a passenger picks a class and orders the ride`() {
        val phone = atPiazza()
        toQuote()
        tap("კომფორტი")
        // The fare is read off the order button before ordering, so the stored price can be
        // compared with what the passenger saw.
        val shown = total()
        val o = placeOrder(phone)
        shows("₾ · კომფორტი", substring = true)
        assertEquals("comfort", o.carClass)
        // total() takes the text after "გამოძახება · " and before " ₾" as a number, so the button
        // and the order must agree to within a tenth of a tetri.
        assertEquals(shown, o.price, 0.001)
        assertEquals("ბათუმის საერთაშორისო აეროპორტი", o.to.address)
    }

    @Test fun `promo codes are checked, the bonus lowers the total, and back returns to Pickup`() {
        val phone = nextPhone()
        backend.signIn(phone)
        // Two lari of bonus are set before launch, so the Quote offers "ბონუსის გამოყენება (2 ₾)".
        backend.passenger(phone)!!.bonus = 2.0
        atPiazza(phone)
        toQuote()
        tap("← უკან")
        waitFor("მისამართის დადასტურება")
        toQuote()
        // The undiscounted fare is kept, and every later total is compared with it.
        val fare = total()
        rule.onNode(hasSetTextAction()).performTextInput("nope")
        tap("გამოყენება")
        waitFor("ასეთი პრომოკოდი არ არსებობს")
        assertEquals(fare, total(), 0.001)
        // Replacement overwrites the rejected "nope" instead of appending to it.
        rule.onNode(hasSetTextAction()).performTextReplacement("welcome")
        tap("გამოყენება")
        waitFor("✓ −5 ₾")
        assertEquals(fare - 5, total(), 0.001)
        // Worked numbers: with a fare of 12, the code brings the total to 7 and the bonus brings
        // it to 5, which is fare − 7. The check assumes the fare is above 7 ₾.
        tap("ბონუსის გამოყენება (2 ₾)")
        assertEquals(fare - 7, total(), 0.001)
        val o = placeOrder(phone)
        // The order keeps the discount and the bonus as separate amounts, not only the lowered
        // price.
        assertEquals(5.0, o.discount, 0.001)
        assertEquals(2.0, o.bonusUsed, 0.001)
    }

    @Test fun `with no card the card page opens and the card is chosen once added, and the order is paid or retried`() {
        val phone = atPiazza()
        toQuote()
        // The passenger has no card, so the Quote offers to add one, and the tap opens the card
        // page in a Custom Tab.
        tap("ბარათის დამატება")
        waitFor("ემატება…")
        val page = customTabUrl()
        // Opening the page on the backend adds the card. For a passenger with no cards its last
        // digits are 4242 + 1111·0 = 4242, which must then show as chosen.
        URL(page).readText()
        advance(3_100)
        waitFor("•••• 4242")
        val o = placeOrder(phone)
        assertEquals("card", o.payment)
        tap("ბარათით გადახდა")
        assertEquals(o.paymentUrl, customTabUrl())
        // The failed payment becomes visible only after the app polls again, which advance lets
        // happen.
        backend.failPayment(o.id)
        advance(5_100)
        // A retry makes a new payment page, so the old URL is kept in order to wait for the
        // order's link to change.
        val first = o.paymentUrl
        tap("გადახდის თავიდან ცდა")
        until { o.paymentUrl != first }
        // Each try consumes the next started activity from the shadow, so the loop keeps tapping
        // until one opens the new URL.
        until { tap("ბარათით გადახდა"); shadowOf(app).nextStartedActivity.dataString == o.paymentUrl }
        // Opening the new page marks the order paid, and then neither payment button may remain.
        URL(o.paymentUrl).readText()
        advance(5_100)
        until { !has("ბარათით გადახდა") && !has("გადახდის თავიდან ცდა") }
        assertEquals("paid", o.paymentStatus)
    }

    @Test fun `Waiting follows the order from the driver's way to the rating`() {
        // Each advance(5_100) is expected to move the order one step: assigned, arrived, on the
        // way twice, then done.
        val o = orderRide(atPiazza())
        advance(5_100)
        waitFor("მძღოლი მოდის")
        val d = o.driver!!
        // Formatting with Locale.ROOT keeps a point as the separator, so a rating of 4.5 reads
        // "4.5" whatever the device locale is.
        shows(d.name + " · ★ " + String.format(Locale.ROOT, "%.1f", d.rating))
        shows("${d.car} · ${d.color} · ${d.plate}")
        shows("მოვა 2 წთ-ში")
        advance(5_100)
        waitFor("მძღოლი ადგილზეა")
        advance(5_100)
        waitFor("გზაში ვართ")
        advance(5_100)
        // On the second on-the-way step the ETA is recomputed from the driver's new position, so
        // the expected text reads d.eta instead of a fixed number.
        until { o.step == 4 }
        waitFor("მოვა ${d.eta} წთ-ში")
        advance(5_100)
        waitFor("როგორი იყო მგზავრობა?")
    }

    @Test fun `details open and close, cancelling asks why, and each ending returns to Pickup with its notice`() {
        val phone = atPiazza()
        var o = orderRide(phone)
        tap("დეტალები")
        // The details show the order id with a leading #, and closing them must hide it again.
        waitFor("#${o.id}")
        tap("დახურვა")
        waitFor("დეტალები")
        assertFalse(has("#${o.id}"))
        tap("შეკვეთის გაუქმება")
        // Declining keeps the order and closes the question that asks for a reason.
        tap("არ ვაუქმებ")
        assertFalse(has("რატომ აუქმებ?"))
        tap("შეკვეთის გაუქმება")
        tap("გეგმები შემეცვალა")
        waitFor("შეკვეთა გაუქმდა")
        assertEquals("cancelled", o.status)
        assertEquals("გეგმები შემეცვალა", o.cancelReason)
        // The notice is still shown after 5 800 ms and is gone after a further 300 ms, so it lasts
        // between 5.8 and 6.1 s.
        rule.mainClock.advanceTimeBy(5_800)
        shows("შეკვეთა გაუქმდა")
        rule.mainClock.advanceTimeBy(300)
        until { !has("შეკვეთა გაუქმდა") }
        // Each ending is set on the backend, where the app only finds it on its next poll. Each
        // ending must show its own notice.
        for ((end, notice) in listOf("cancelled" to "შეკვეთა გაუქმდა", "expired" to "მძღოლი ვერ მოიძებნა — სცადე თავიდან", "closed" to "შეკვეთა დაიხურა")) {
            o = orderRide(phone)
            backend.endOrder(o.id, end)
            advance(5_100)
            waitFor(notice)
        }
    }

    @Test fun `the passenger chats with the driver`() {
        val o = orderRide(atPiazza())
        advance(5_100)
        waitFor("მძღოლი მოდის")
        tap("ჩატი")
        waitFor("ჩატი · " + o.driver!!.name)
        waitFor("შეტყობინებები ჯერ არ არის")
        // Input made only of spaces must leave Send disabled, so a blank line is never sent.
        type("chat_input", "  ")
        node("გაგზავნა").assertIsNotEnabled()
        rule.onNodeWithTag("chat_input").performTextReplacement("სად ხარ?")
        tap("გაგზავნა")
        waitFor("სად ხარ?")
        // While the order is assigned the driver's answer names his ETA. It must not appear until
        // the chat is read again after time passes.
        val reply = "გავიგე, ${o.driver!!.eta} წუთში მოვალ"
        assertFalse(has(reply))
        advance(3_100)
        waitFor(reply)
        // Leaving and reopening the chat must keep both lines.
        tap("უკან")
        waitFor("მძღოლი მოდის")
        tap("ჩატი")
        waitFor(reply)
        shows("სად ხარ?")
        // Once the order is closed on the backend, sending must show that the order has ended
        // instead of adding the line.
        backend.endOrder(o.id, "closed")
        type("chat_input", "მადლობა")
        tap("გაგზავნა")
        waitFor("შეკვეთა დასრულებულია")
    }

    /** Starts the app for a passenger whose ride just ended; the rating screen opens. */
    private fun rideToRate(): Order {
        val phone = nextPhone()
        val token = backend.signIn(phone, "ნიკა")
        // launch runs inside also, after the finished ride exists, so the restored session opens
        // straight on the rating screen.
        return backend.addFinishedRide(phone).also { launch(token); waitFor("როგორი იყო მგზავრობა?") }
    }

    @Test fun `the passenger rates a finished ride`() {
        val o = rideToRate()
        // Stars are picked by index among the empty-star nodes, so index 4 is the fifth star and
        // gives 5.
        rule.onAllNodesWithText("☆")[4].performClick()
        tap("სუფთა მანქანა")
        rule.onNode(hasSetTextAction()).performTextInput("კარგი მძღოლი")
        tap("შეფასება")
        waitFor("გმადლობთ შეფასებისთვის!")
        val r = o.rating!!
        assertEquals(5, r.stars)
        assertEquals(listOf("სუფთა მანქანა"), r.tags)
        assertEquals("კარგი მძღოლი", r.comment)
    }

    @Test fun `three stars offer the bad tags, four the good ones, and skipping rates nothing`() {
        val o = rideToRate()
        // Index 2 gives three stars, which offer complaint tags such as "დაგვიანა".
        rule.onAllNodesWithText("☆")[2].performClick()
        waitFor("დაგვიანა")
        assertFalse(has("სუფთა მანქანა"))
        // After three stars are filled only the fourth and fifth still read ☆, so index 0 here is
        // the fourth star.
        rule.onAllNodesWithText("☆")[0].performClick()
        waitFor("სუფთა მანქანა")
        assertFalse(has("დაგვიანა"))
        // Skipping returns to Pickup and sends no rating.
        tap("გამოტოვება")
        waitFor("მისამართის დადასტურება")
        assertNull(o.rating)
    }
}
