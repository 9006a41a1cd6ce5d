/*
 * UI tests that drive the account pages through the menu against the shared test backend. Each
 * test checks both what the screen shows and what the backend then holds. Each test signs in a
 * fresh phone through the AppTest helpers, reaches a page with menu(), taps by visible text and
 * waits with until or waitFor, because app calls finish asynchronously. Card and wallet payments
 * are completed by fetching the Custom Tab URL the app opened, then moving the app's clock with
 * advance so its polls run. Backend records are edited directly to seed balances, saved places,
 * rides and support replies.
 */
package ge.nikadigital.flashpay.passenger

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ge.nikadigital.flashpay.passenger.data.TokenStore
import ge.nikadigital.flashpay.passenger.stubs.Line
import ge.nikadigital.flashpay.passenger.stubs.Saved
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Menu and profile, history, saved places, cards, wallet, referral, help. A phone-sized screen: pages don't scroll. */
@Config(qualifiers = "w411dp-h891dp")
class AccountJobsTest : AppTest() {
    /**
     * Waits for the pickup screen first, so the menu button exists before it is tapped, then opens
     * the named menu row.
     */
    private fun menu(row: String) {
        waitFor("მისამართის დადასტურება")
        tap("☰")
        tap(row)
    }

    @Test fun `the menu opens over Pickup, updates the name and closes back`() {
        val phone = signedIn("ნიკა")
        menu("პროფილი")
        rule.onNode(hasSetTextAction()).performTextReplacement("ლევანი")
        tap("შენახვა")
        // Saving is asynchronous, so the test polls the backend until the new name is stored
        // instead of checking once.
        until { backend.passenger(phone)!!.name == "ლევანი" }
        tap("უკან")
        waitFor("ლევანი")
        tap("უკან")
        waitFor("სახელი შენახულია")
        shows("მისამართის დადასტურება")
    }

    @Test fun `logout tells the server and keeps the number, deletion asks first`() {
        val phone = nextPhone()
        val token = backend.signIn(phone, "ნიკა")
        launch(token)
        menu("გასვლა")
        waitFor("კოდის მიღება")
        // Logout returns to the code screen with the number still filled in, shown without the
        // +995 prefix.
        shows(phone.removePrefix("+995"))
        assertNull(TokenStore(app).token)
        // The server-side logout is checked by polling /me with the old token until it answers
        // 401.
        until { (URL("${backend.base}/me").openConnection() as HttpURLConnection).run {
            setRequestProperty("Authorization", "Bearer $token"); responseCode == 401 } }
        // The first activity is closed before the second passenger launches, because launch
        // overwrites the scenario without closing it.
        close()
        val other = signedIn()
        menu("პროფილი")
        // Deletion is first answered by a confirmation, which is dismissed once and then accepted
        // on a second request.
        tap("ანგარიშის წაშლა")
        tap("გაუქმება")
        tap("ანგარიშის წაშლა")
        tap("წავშალო")
        waitFor("კოდის მიღება")
        // After confirmation, the backend holds no passenger for that phone and no token is
        // stored.
        assertNull(backend.passenger(other))
        assertNull(TokenStore(app).token)
    }

    @Test fun `history lists a ride, opens and closes it, and rates it back to History`() {
        val phone = nextPhone()
        // The ride is dated 25 hours back (25 × 3,600,000 ms before now).
        val ride = backend.addFinishedRide(phone, doneAt = System.currentTimeMillis() - 25 * 3_600_000L)
        signedIn(phone = phone)
        menu("ჩემი მგზავრობები")
        val row = "ევროპის მოედანი → ბათუმის საერთაშორისო აეროპორტი"
        tap(row)
        waitFor("საიდან: ევროპის მოედანი")
        tap("დახურვა")
        tap(row)
        tap("შეფასება")
        waitFor("როგორი იყო მგზავრობა?")
        // The fifth star is index 4 among the star nodes, so a rating of 5 is sent, which the
        // backend check below waits for.
        rule.onAllNodesWithText("☆")[4].performClick()
        tap("შეფასება")
        waitFor(row)
        shows("ჩემი მგზავრობები")
        until { backend.order(ride.id)!!.rating?.stars == 5 }
    }

    @Test fun `the pickup saved as home picks the destination, with the wallet and the company as payment choices`() {
        val phone = nextPhone()
        backend.signIn(phone)
        // The wallet balance of 7.5 and the corporate account are seeded before the app loads, so
        // the payment choices later show 7.50 and the company option.
        backend.passenger(phone)!!.wallet = 7.5
        backend.makeCorporate(phone)
        atPiazza(phone)
        menu("შენახული მისამართები")
        // A tap while the list still loads is ignored (savedBusy), so the passenger taps again.
        until { runCatching { rule.onNodeWithText("🏠  სახლი").performClick() }; has("🏠  სახლი შენახულია") }
        // Saving as home stores the current pickup's address on the backend as the single home
        // entry.
        assertEquals("პიაცა", backend.passenger(phone)!!.saved.single { it.kind == "home" }.address)
        tap("უკან"); tap("უკან")
        tap("მისამართის დადასტურება")
        tap("სახლი")
        // The order button's text continues past the separator, so it is matched by substring.
        waitFor("გამოძახება · ", substring = true)
        shows("საფულე 7.50₾")
        shows("კორპ. 200₾")
    }

    @Test fun `a saved place picks the origin with its kind's icon and is deleted`() {
        val phone = nextPhone()
        backend.signIn(phone)
        // A saved place of kind other is seeded before launch. Its icon is then checked in the
        // origin picker.
        backend.passenger(phone)!!.saved += Saved("a1", "other", "აეროპორტი", "ბათუმის საერთაშორისო აეროპორტი", 41.6103, 41.5997)
        atPiazza(phone)
        tap("შეცვლა")
        waitFor("საიდან?")
        shows("📍")
        tap("აეროპორტი")
        waitFor("ბათუმის საერთაშორისო აეროპორტი")
        menu("შენახული მისამართები")
        waitFor("📍")
        // Deleting the only place brings up the empty note, and the backend list must be empty
        // too.
        tap("წაშლა")
        waitFor("ჯერ არაფერი გაქვს შენახული", substring = true)
        assertTrue(backend.passenger(phone)!!.saved.isEmpty())
    }

    @Test fun `a card is added on its page and removed after a confirmation`() {
        val phone = signedIn()
        menu("ბარათები")
        waitFor("შენახული ბარათი არ გაქვს.")
        tap("ბარათის დამატება")
        // Fetching the page completes the card add on the backend. Moving the clock 3.1 s then
        // lets the app poll for the new card.
        URL(customTabUrl()).readText()
        advance(3_100)
        waitFor("•••• 4242")
        // A second card: the card already listed doesn't end the wait for the new one.
        tap("ბარათის დამატება")
        // The second page is not fetched yet. After 3.1 s of app time and a real 500 ms pause, the
        // adding note must still show, which proves the already listed card does not end the wait.
        val page = customTabUrl()
        advance(3_100)
        Thread.sleep(500)
        rule.waitForIdle()
        shows("ბარათი ემატება…")
        URL(page).readText()
        advance(3_100)
        waitFor("•••• 5353")
        waitFor("ბარათის დამატება")
        // With two cards, tap picks the first delete button, which belongs to the first listed
        // card, 4242. The backend must end with only 5353.
        tap("წაშლა")
        tap("დიახ")
        until { !has("•••• 4242") }
        assertEquals(listOf("•••• 5353"), backend.passenger(phone)!!.cards.map { it.mask })
    }

    @Test fun `a wallet top-up is paid on its page and shows in balance, movements and menu`() {
        signedIn()
        menu("საფულე")
        waitFor("მოძრაობა ჯერ არ არის.")
        tap("20 ₾")
        // Fetching the payment page completes the top-up. Leaving and reopening the wallet loads
        // the new movement.
        URL(customTabUrl()).readText()
        tap("უკან")
        tap("საფულე")
        waitFor("შევსება ბარათით")
        shows("+20 ₾")
        tap("უკან")
        // The menu shows the new balance as well.
        waitFor("ბალანსი: 20 ₾")
    }

    @Test fun `a friend's code gives both the bonus`() {
        val friend = nextPhone()
        backend.signIn(friend, "გიო")
        val code = backend.passenger(friend)!!.referralCode
        val phone = signedIn()
        menu("მოიწვიე მეგობარი")
        // The friend's code is typed in lowercase, and the bonus must still apply.
        rule.onNode(hasSetTextAction()).performTextInput(code.lowercase())
        tap("გამოყენება")
        // Both passengers get 3 and the friend's invited count becomes 1.
        waitFor("✓ ბონუსი დაგერიცხა: 3 ₾")
        assertEquals(3.0, backend.passenger(phone)!!.bonus, 0.0)
        assertEquals(3.0, backend.passenger(friend)!!.bonus, 0.0)
        assertEquals(1, backend.passenger(friend)!!.invited)
    }

    @Test fun `referral shows code, reward and invited, shares, copies, and refuses a short code locally`() {
        val phone = nextPhone()
        val token = backend.signIn(phone, "ნიკა")
        // invited is set on the backend record before launch, so the page must show 2.
        val me = backend.passenger(phone)!!.apply { invited = 2 }
        launch(token)
        menu("მოიწვიე მეგობარი")
        waitFor(me.referralCode)
        shows("3 ₾-მდე", substring = true)
        shows("მოწვეული მეგობრები: 2")
        tap("გაგზავნა")
        // Sharing opens a chooser that wraps an ACTION_SEND whose text contains the code.
        nextStartedIntent().run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            val send = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(me.referralCode))
        }
        tap("კოპირება")
        // Copy puts exactly the code into the clipboard's first item.
        assertEquals(me.referralCode, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // A two-letter code is refused with a prompt, and referredBy stays null.
        rule.onNode(hasSetTextAction()).performTextInput("AB")
        tap("გამოყენება")
        waitFor("შეიყვანე კოდი")
        assertNull(me.referredBy)
    }

    @Test fun `help loads the thread, sends, and polls the operator's reply`() {
        val phone = signedIn()
        menu("დახმარება")
        waitFor("მოგვწერე — გიპასუხებთ აქვე.")
        // The input is found by its test tag support_input.
        type("support_input", "ჩანთა დამრჩა")
        tap("გაგზავნა")
        waitFor("მივიღეთ, ოპერატორი მალე გიპასუხებთ")
        shows("ჩანთა დამრჩა")
        shows("სტატუსი: ღია")
        // An operator reply is appended straight into the backend thread. Advancing 4.1 s of app
        // time lets the app's poll fetch it.
        backend.passenger(phone)!!.support!!.lines += Line(999_999, "support", "ჩანთა ნაპოვნია", System.currentTimeMillis())
        advance(4_100)
        waitFor("ჩანთა ნაპოვნია")
    }

    @Test fun `help starts a thread about a recent ride and closes it`() {
        val phone = nextPhone()
        // A ride finished 25 hours earlier is offered as the subject of a new help thread.
        val ride = backend.addFinishedRide(phone, doneAt = System.currentTimeMillis() - 25 * 3_600_000L)
        signedIn(phone = phone)
        menu("დახმარება")
        tap("ამაზე დაწერა")
        waitFor("სტატუსი: ღია · შეკვეთა #${ride.id}")
        shows("შეკვეთასთან #${ride.id}", substring = true)
        tap("საუბრის დახურვა")
        waitFor("სტატუსი: დახურული · შეკვეთა #${ride.id}")
        // The backend stores the thread as closed, and the close button is no longer shown.
        assertEquals("closed", backend.passenger(phone)!!.support!!.status)
        assertFalse(has("საუბრის დახურვა"))
    }
}
