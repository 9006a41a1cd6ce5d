package ge.nikadigital.flashpay.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ge.nikadigital.flashpay.passenger.data.Api
import ge.nikadigital.flashpay.passenger.data.Mercator
import ge.nikadigital.flashpay.passenger.ui.theme.ink
import ge.nikadigital.flashpay.passenger.ui.theme.taxiYellow

/** Longest side of a requested map image, in image pixels. */
private const val MAP_MAX_PX = 640f

/**
 * Image size to request for a box of width × height pixels: the same aspect ratio, scaled down so
 * the longer side is at most 640 (1080 × 900 → 640 × 533.3), never below 1.
 */
fun mapSize(width: Int, height: Int): Pair<Float, Float> {
    val k = minOf(1f, MAP_MAX_PX / maxOf(width, height, 1))
    return (width * k).coerceAtLeast(1f) to (height * k).coerceAtLeast(1f)
}

/**
 * The backend's map picture centred on (lat, lng) at zoom, stretched over the modifier's box, with
 * the pickup pin at the centre and, when [to] is given, the destination pin at its Mercator offset.
 * The image is fetched with the passenger's token.
 */
@Composable
fun MapImage(
    token: String,
    lat: Double,
    lng: Double,
    zoom: Int,
    width: Int,
    height: Int,
    modifier: Modifier = Modifier,
    to: Pair<Double, Double>? = null,
) {
    val context = LocalContext.current
    val request = remember(token, lat, lng, zoom, width, height) {
        ImageRequest.Builder(context)
            .data(Api.mapUrl(lat, lng, zoom, width, height))
            .addHeader("Authorization", "Bearer $token")
            .build()
    }
    BoxWithConstraints(modifier.clipToBounds()) {
        AsyncImage(
            model = request, contentDescription = "რუკა",
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds,
        )
        Box(Modifier.align(Alignment.Center).size(22.dp).background(taxiYellow, CircleShape).border(4.dp, ink, CircleShape))
        if (to != null && width > 0 && height > 0 && constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
            // Offset in image pixels, scaled to this box: the image is stretched to maxWidth × maxHeight.
            val (dx, dy) = Mercator.offset(lat, lng, to.first, to.second, zoom)
            val x = (dx * maxWidth.value / width).dp
            val y = (dy * maxHeight.value / height).dp
            Box(
                Modifier.align(Alignment.Center).offset(x, y).size(18.dp)
                    .background(ink, CircleShape).border(3.dp, Color.White, CircleShape),
            )
        }
    }
}
