/*
 * Persists a single token in private app preferences; reads and writes both treat blank values as
 * no token, and clearing simply assigns null.
 */
package ge.nikadigital.flashpay.passenger.data

import android.content.Context
import androidx.core.content.edit

/** ტოკენის შენახვა. */
class TokenStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("flashpay_passenger", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit {
                // Removing instead of storing blanks keeps the getter returning null.
                if (value.isNullOrBlank()) remove(KEY_TOKEN)
                else putString(KEY_TOKEN, value)
            }
        }

    fun clear() {
        token = null
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
