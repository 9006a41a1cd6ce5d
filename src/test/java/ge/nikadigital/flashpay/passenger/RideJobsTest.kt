/*
 * Holds the helpers that the other job tests use to reach Pickup and the Quote and to place an
 * order, then tests Pickup and the address search. atPiazza sets the location, signs in a named
 * passenger and waits for the found address. toQuote and placeOrder continue from there, so they
 * must be called in that order. Orders are found on the backend by the passenger's id once the
 * searching screen shows. One test swaps the default ProxySelector to record every URL the app
 * requests and see when nearby cars are asked for again.
 */
package ge.nikadigital.flashpay.passenger

import android.Manifest
import android.content.pm.PackageManager
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import ge.nikadigital.flashpay.passenger.stubs.Order
import ge.nikadigital.flashpay.passenger.stubs.Saved
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Starts the app for [phone] located at Piazza, with its address found. */
internal fun AppTest.atPiazza(phone: String = AppTest.nextPhone()): String {
    // The location is set before launch, so the first reading finds Piazza. A name is given so the
    // name screen is skipped.
    locatedAt(41.6505, 41.6372)
    launch(backend.signIn(phone, "ნიკა"))
    waitFor("მისამართის დადასტურება")
    advance(600)
    waitFor("პიაცა")
    return phone
}

/** From Pickup: searches the destination and opens its quote. */
internal fun AppTest.toQuote() {
    tap("მისამართის დადასტურება")
    // Each query is followed by advance(400) before its results are expected.
    type("query", "Airport")
    advance(400)
    tap("ბათუმის საერთაშორისო აეროპორტი")
    waitFor("გამოძახება · ", substring = true)
}

/** From Pickup: orders a ride to the airport; returns the stand-in's order. */
internal fun AppTest.orderRide(phone: String): Order {
    toQuote()
    return placeOrder(phone)
}

/** On Quote: orders the ride; returns the stand-in's order. */
internal fun AppTest.placeOrder(phone: String): Order {
    tap("გამოძახება · ", substring = true)
    waitFor("მძღოლს ვეძებთ…")
    val id = backend.passenger(phone)!!.id
    // The passenger's last order is the one just placed, because the backend keeps orders in
    // creation order.
    return backend.orders.last { it.passengerId == id }
}

/** Pickup point and search. */
class RideJobsTest : AppTest() {
    @Test fun `Pickup shows the located address, nearby cars, ETA and the banner, and locates again`() {
        atPiazza()
        // For a reachable point the backend answers six cars and a 2 minute ETA.
        waitFor("6 მანქანა ახლოს")
        shows("2 წთ")
        tap("✕")
        assertFalse(has("მოიწვიე მეგობარი"))
        advance(10_100)
        locatedAt(41.6516, 41.6394)
        // Locating again reads the moved location, so the address changes to the new square.
        tap("◎")
        advance(600)
        waitFor("ევროპის მოედანი")
    }

    @Test fun `without permission the app asks, and after a changed pickup, then a grant with no fix, falls back to Batumi`() {
        signedIn()
        waitFor("მოიწვიე მეგობარი")
        // The pickup is changed by hand before any grant. The grant then comes with no location,
        // and the pickup falls back to a point in Batumi.
        tap("შეცვლა")
        waitFor("საიდან?")
        type("query", "Piazza")
        advance(400)
        tap("პიაცა")
        waitFor("6 მანქანა ახლოს")
        shows("პიაცა")
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        val ask = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in ask.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant is set on the shadow and the result is delivered to the activity by hand,
        // since no dialog answers the request.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        advance(10_100)
        advance(600)
        waitFor("არგოს საბაგირო")
    }

    @Test fun `a point cars can't reach offers the nearest one, and cars are asked again every 20 s`() {
        // The test relies on the app's HTTP stack asking the default ProxySelector for each URL.
        // NO_PROXY keeps the requests direct while they are recorded.
        val asked = CopyOnWriteArrayList<String>()
        val system = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy.NO_PROXY).also { asked += uri.toString() }
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        try {
            // The backend treats this point as unreachable, so Pickup offers the nearest reachable
            // place.
            locatedAt(41.75, 41.75)
            signedIn()
            waitFor("მისამართის დადასტურება")
            advance(600)
            waitFor("აქ მანქანა ვერ მივა — უახლოესი: ბოტანიკური ბაღი (მწვანე კონცხი)")
            tap("უახლოეს წერტილზე გადატანა")
            waitFor("6 მანქანა ახლოს")
            shows("მისამართის დადასტურება")
            // The refresh path ends right after lng, so the first request for the new point, which
            // differs from it, does not match. Only a request made after 20 s may match.
            val refresh = "/nearby?lat=41.6944&lng=41.7089"
            assertFalse(asked.any { it.endsWith(refresh) })
            advance(20_100)
            until { asked.any { it.endsWith(refresh) } }
        } finally {
            // The system selector is restored even on failure, so later tests are not recorded.
            ProxySelector.setDefault(system)
        }
    }

    @Test fun `a destination found by search opens its quote`() {
        atPiazza()
        tap("მისამართის დადასტურება")
        waitFor("სად მიდიხარ?")
        shows("საიდან: პიაცა")
        type("query", "Airport")
        advance(400)
        tap("ბათუმის საერთაშორისო აეროპორტი")
        waitFor("გამოძახება · ", substring = true)
        shows("ეკონომი")
        shows("ბათუმის საერთაშორისო აეროპორტი")
    }

    @Test fun `short queries ask nothing, close returns, and saved places pick the pickup and the destination`() {
        val phone = nextPhone()
        backend.signIn(phone)
        backend.passenger(phone)!!.saved += listOf(
            Saved("h", "home", "სახლი", "ანბანის კოშკი", 41.6562, 41.6392),
            Saved("w", "work", "სამსახური", "ბათუმის საზღვაო პორტი", 41.6485, 41.6470),
        )
        atPiazza(phone)
        tap("მისამართის დადასტურება")
        // A two-letter query sends no search, so no match appears once "ვეძებ…" clears. Typing "ლ"
        // makes the query three letters, and then the boulevard is found.
        type("query", "ბუ")
        advance(400)
        until { !has("ვეძებ…") }
        assertFalse(has("ძველი ბულვარი"))
        type("query", "ლ")
        advance(400)
        waitFor("ძველი ბულვარი")
        tap("უკან")
        tap("მისამართის დადასტურება")
        // On the pickup search the saved work place sets the pickup. Home then sets the
        // destination and opens the Quote with both addresses.
        tap("შეცვლა")
        waitFor("საიდან?")
        tap("სამსახური")
        waitFor("საიდან: ბათუმის საზღვაო პორტი")
        tap("სახლი")
        waitFor("გამოძახება · ", substring = true)
        shows("ბათუმის საზღვაო პორტი")
        shows("ანბანის კოშკი")
    }
}
