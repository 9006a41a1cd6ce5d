/*
 * Defines the brand colours and wraps content in a Material3 dark colour scheme built from them.
 * Primary and secondary are both the taxi yellow with ink on top, so Material buttons default to
 * yellow with dark text. FlashPayTheme also sets LocalContentColor to the scheme's white
 * onBackground.
 */
package ge.nikadigital.flashpay.passenger.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** Brand near-black: text on yellow, dark buttons, pin rims. */
val ink = Color(0xFF14151A)

/** Brand taxi yellow: main buttons, the pickup pin, highlights. */
val taxiYellow = Color(0xFFFFC62A)

// Dark scheme: screens put white text on surfaceVariant tiles.
private val scheme = darkColorScheme(
    primary = taxiYellow, onPrimary = ink,
    secondary = taxiYellow, onSecondary = ink,
    background = Color(0xFF1C1D22), onBackground = Color.White,
    surface = Color(0xFF1C1D22), onSurface = Color.White,
    surfaceVariant = Color(0xFF2C2E35), onSurfaceVariant = Color(0xFFB4B7C0),
    outline = Color(0xFF44474F),
    error = Color(0xFFFF6B6B), onError = ink,
)

/** The app's Material3 theme in the brand colours. */
@Composable
fun FlashPayTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme) {
        // Without this provider, a Text drawn outside a Surface would take the default content
        // colour instead of the scheme's white.
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content)
    }
}
