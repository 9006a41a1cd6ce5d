/*
 * Checks the messaging service and the links the app hands to other apps. A push payload becomes a
 * notification whose tap opens MainActivity, and a rotated push token reaches the backend once a
 * session token is stored. The order's payment link opens in a Custom Tab and the support number
 * opens in the dialer. The Config qualifiers fix the screen size for every test in the class.
 */
package ge.nikadigital.flashpay.passenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.firebase.messaging.RemoteMessage
import ge.nikadigital.flashpay.passenger.data.TokenStore
import ge.nikadigital.flashpay.passenger.stubs.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push, and links opened in a Custom Tab or the dialer. */
@Config(qualifiers = "w411dp-h891dp")
class PushLinksJobsTest : AppTest() {
    @Test fun `a push shows a notification that opens the app, and a rotated token is registered`() {
        val service = Robolectric.buildService(PassengerMessagingService::class.java).create().get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        // A push whose body is only a space must post no notification.
        service.onMessageReceived(RemoteMessage.Builder("x").addData("title", "FlashTaxi").addData("body", " ").build())
        assertTrue(nm.allNotifications.isEmpty())
        service.onMessageReceived(RemoteMessage.Builder("x").addData("title", "მძღოლი ადგილზეა").addData("body", "გელოდებათ").build())
        val n = nm.allNotifications.single()
        assertEquals("მძღოლი ადგილზეა", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The target activity is read from the intent that the shadow keeps inside the
        // notification's pending intent.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        val phone = nextPhone()
        // A session token is stored first so that the new push token can be sent under it. until
        // waits because the registration does not finish on the test thread.
        TokenStore(app).token = backend.signIn(phone, "ნიკა")
        service.onNewToken("tok")
        until { "tok" in backend.passenger(phone)!!.pushTokens }
    }

    @Test fun `on Waiting the order's page opens in a Custom Tab, notifications are asked, and help dials support`() {
        val phone = nextPhone()
        backend.signIn(phone)
        backend.passenger(phone)!!.cards += Card(1, "•••• 4242", "VISA")
        atPiazza(phone)
        tap("მისამართის დადასტურება")
        type("query", "Alphabet")
        advance(400)
        tap("ანბანის კოშკი")
        tap("•••• 4242")
        tap("გამოძახება · ", substring = true)
        tap("ბარათით გადახდა")
        // The Custom Tab must open the payment page of this passenger's only order.
        assertEquals(backend.orders.single { it.passengerId == backend.passenger(phone)!!.id }.paymentUrl, customTabUrl())
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // Reaching the waiting screen requests the notification permission, and the shadow keeps
        // that last request.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        tap("☰ მენიუ")
        tap("დახმარება")
        tap("📞 დარეკვა +995422200200")
        // The help screen hands the number to the dialer with ACTION_DIAL and a tel: URI, not a
        // direct call.
        nextStartedIntent().run {
            assertEquals(Intent.ACTION_DIAL, action)
            assertEquals("tel:+995422200200", dataString)
        }
        // Two backs leave help and the menu and return to the waiting screen with its payment
        // button.
        tap("უკან")
        tap("უკან")
        waitFor("ბარათით გადახდა")
    }
}
