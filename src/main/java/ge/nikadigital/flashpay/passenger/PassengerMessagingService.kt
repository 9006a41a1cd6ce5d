/*
 * Turns incoming push messages into a single high-priority local notification that opens
 * MainActivity, and re-registers rotated push tokens for the stored session. onMessageReceived
 * prefers the notification payload's title and body and falls back to the data keys. show then
 * creates the channel on demand and posts the notification. onNewToken makes its network call on
 * an IO coroutine and discards any failure.
 */
package ge.nikadigital.flashpay.passenger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ge.nikadigital.flashpay.passenger.data.Api
import ge.nikadigital.flashpay.passenger.data.TokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives FCM pushes and shows a local notification for them.
 */
class PassengerMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val n = message.notification
        val title = n?.title ?: message.data["title"] ?: "FlashTaxi"
        val body = n?.body ?: message.data["body"] ?: ""
        // Only data-only messages with a blank body are dropped; a notification payload is shown
        // even when its body is empty.
        if (body.isBlank() && n == null) return
        show(title, body)
    }

    override fun onNewToken(fcmToken: String) {
        // Token rotated — re-register it against the signed-in session if any.
        val session = TokenStore(this).token ?: return
        // A new scope is made for each token, and runCatching swallows any exception from
        // registerPush, so a failed registration is silently ignored.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { Api.registerPush(session, fcmToken) }
        }
    }

    private fun show(title: String, body: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 on, and this one is created the first time a
        // notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL) == null
        ) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "შეკვეთის სტატუსი", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // Because the id is fixed, each new push replaces the previous notification instead of
        // stacking beside it.
        nm.notify(1001, notif)
    }

    private companion object {
        const val CHANNEL = "ride_status"
    }
}
