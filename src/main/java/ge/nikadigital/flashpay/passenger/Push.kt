package ge.nikadigital.flashpay.passenger

import com.google.firebase.messaging.FirebaseMessaging
import ge.nikadigital.flashpay.passenger.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// FCM device registration glue. The token is fetched via
// FirebaseMessaging.getInstance().token (a Task) and handed on once it resolves;
// any failure along the way is swallowed.
object Push {

    /** Get the FCM token and register it with the backend (best-effort). */
    fun register(session: String) {
        // Each call starts its own IO scope, tied to no screen; backend errors are discarded.
        withToken { fcm ->
            CoroutineScope(Dispatchers.IO).launch { runCatching { Api.registerPush(session, fcm) } }
        }
    }

    /** Best-effort unregister. */
    fun unregister(session: String) {
        withToken { fcm ->
            CoroutineScope(Dispatchers.IO).launch { runCatching { Api.unregisterPush(session, fcm) } }
        }
    }

    /** Resolve the FCM token and pass it on if it is not blank. */
    private fun withToken(onToken: (String) -> Unit) {
        // getInstance() throws when Firebase is not set up, so register and unregister then do
        // nothing.
        try {
            // The callback runs only for a non-blank token, and its errors are dropped.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) runCatching { onToken(token) }
            }
            // No failure listener: a failed token lookup is silently ignored.
        } catch (_: Throwable) {
            // Firebase not available — silently inert.
        }
    }
}
