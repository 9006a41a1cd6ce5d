package ge.nikadigital.flashpay.passenger.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import ge.nikadigital.flashpay.passenger.R
import ge.nikadigital.flashpay.passenger.data.BATUMI
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Compose map showing origin/destination and a moving driver marker. Once both origin and
 * destination are known, the camera is animated to keep both visible.
 */
@Composable
fun LiveMap(
    from: LatLng?,
    to: LatLng?,
    driver: LatLng?,
    modifier: Modifier = Modifier,
    driverHeading: Float? = null,
    routePolyline: String? = null,
) {
    // Decode the encoded route polyline once per value; the driver is snapped onto it and
    // it is drawn as the travel path.
    val routePoints = remember(routePolyline) { decodePolyline(routePolyline) }

    // Saved across configuration changes, so the initial from/BATUMI position applies only on
    // first creation.
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState().apply {
            position = CameraPosition.fromLatLngZoom(from ?: LatLng(BATUMI.first, BATUMI.second), 13f)
        }
    }

    // Fit origin and destination once both are known.
    val ready = from != null && to != null
    // Keyed only on ready, so later changes to from or to do not refit the camera while both stay
    // non-null.
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        val bounds = LatLngBounds.builder().include(from!!).include(to!!).build()
        runCatching {
            // newLatLngBounds throws until the map has been laid out. The failure is swallowed and
            // the fit is skipped. The padding of 120 is in pixels.
            cameraPositionState.animate(CameraUpdateFactory.newLatLngBounds(bounds, 120))
        }
    }

    // Car marker icon; null if it can't be loaded, in which case the default marker is used.
    val carIcon = rememberCarIcon()

    GoogleMap(
        modifier = modifier,
        cameraPositionState = cameraPositionState,
        properties = MapProperties(),
        uiSettings = MapUiSettings(
            compassEnabled = false,
            mapToolbarEnabled = false,
            zoomControlsEnabled = false,
        ),
    ) {
        // A polyline needs at least two points to draw a line.
        if (routePoints.size >= 2) {
            Polyline(points = routePoints, color = Color(0xFF1A73E8), width = 12f)
        }
        from?.let {
            Marker(
                state = MarkerState(it),
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW),
                title = "საიდან",
            )
        }
        to?.let {
            Marker(
                state = MarkerState(it),
                title = "სად",
            )
        }
        driver?.let {
            // Snap the fix onto the route so the car rides the road line instead of drifting
            // off it. Falls back to the raw fix when no polyline is available.
            val onRoad = snapToPolyline(it, routePoints)
            // Flat with a centered anchor makes the icon rotate about its middle relative to the
            // map, following the heading.
            Marker(
                // Animate the car sliding between incoming fixes instead of jumping.
                state = smoothMarkerState(onRoad),
                title = "მძღოლი",
                flat = true,
                rotation = driverHeading ?: 0f,
                anchor = Offset(0.5f, 0.5f),
                icon = carIcon,
            )
        }
    }
}

/**
 * Passenger pickup map. Reports the settled camera center + zoom through [onSettled] and
 * renders [cars] as car markers.
 *
 * Camera animations are isolated in a [LaunchedEffect] keyed off [center]/[zoom].
 */
@Composable
fun PickupMap(
    center: LatLng,
    zoom: Int,
    cars: List<CarDot>,
    onSettled: (center: LatLng, zoom: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState().apply { position = CameraPosition.fromLatLngZoom(center, zoom.toFloat()) }
    }

    // Follow changes of center/zoom unless the camera is currently moving.
    LaunchedEffect(center.latitude, center.longitude, zoom) {
        if (cameraPositionState.isMoving) return@LaunchedEffect
        val pos = cameraPositionState.position.target
        // A tolerance of 1e-6 degrees is about 0.1 m. Zoom is compared truncated to Int. When
        // onSettled feeds the settled camera back in as center/zoom, this check prevents a
        // redundant animation.
        val samePlace = abs(pos.latitude - center.latitude) <= 1e-6 &&
            abs(pos.longitude - center.longitude) <= 1e-6 && cameraPositionState.position.zoom.toInt() == zoom
        if (!samePlace) {
            runCatching {
                cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(center, zoom.toFloat()))
            }
        }
    }

    // Report the settled center + zoom when the map goes idle after a move. The first run (no move
    // yet) reports nothing: its position is the one the map started at, and a location fix that
    // came in meanwhile would be undone by it.
    val moved = remember { mutableStateOf(false) }
    LaunchedEffect(cameraPositionState.isMoving) {
        if (cameraPositionState.isMoving) moved.value = true
        else if (moved.value) {
            onSettled(cameraPositionState.position.target, cameraPositionState.position.zoom.toInt())
        }
    }

    // Same car icon as LiveMap's driver marker.
    val carIcon = rememberCarIcon()

    GoogleMap(
        modifier = modifier,
        cameraPositionState = cameraPositionState,
        properties = MapProperties(),
        uiSettings = MapUiSettings(
            compassEnabled = false,
            mapToolbarEnabled = false,
            zoomControlsEnabled = false,
        ),
    ) {
        cars.forEach { car ->
            Marker(
                state = MarkerState(LatLng(car.lat, car.lng)),
                anchor = Offset(0.5f, 0.5f),
                flat = true,
                rotation = car.heading?.toFloat() ?: 0f,
                zIndex = 1f,
                icon = carIcon,
            )
        }
    }
}

/** Car icon size in dp, scaled by screen density to pixels. */
private const val CAR_ICON_DP = 64

/**
 * Rasterizes the car drawable (`R.drawable.car_marker`) into a [BitmapDescriptor], once per
 * composition. Returns null if the drawable is missing or loading fails.
 */
@Composable
private fun rememberCarIcon(): BitmapDescriptor? {
    val context = LocalContext.current
    // Not keyed, so the icon is rasterized once and density changes within that composition are
    // ignored.
    return remember {
        runCatching {
            // BitmapDescriptorFactory needs the Maps SDK to be initialized.
            MapsInitializer.initialize(context)
            val drawable = ContextCompat.getDrawable(context, R.drawable.car_marker) ?: return@runCatching null
            val density = context.resources.displayMetrics.density
            // With a density of 2.75 this gives 176 px. The floor of 48 px only applies below a
            // density of 0.75.
            val px = (CAR_ICON_DP * density).toInt().coerceAtLeast(48)
            val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, px, px)
            drawable.draw(Canvas(bitmap))
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }.getOrNull()
    }
}

/** Smoothly slides a [MarkerState] between incoming driver fixes. */
@Composable
fun smoothMarkerState(target: LatLng): MarkerState {
    // The state is not keyed on target, so the same marker object persists across fixes.
    val state = remember { MarkerState(position = target) }
    // A new fix cancels the running slide. The next slide starts from the intermediate position
    // reached, not from the previous fix.
    LaunchedEffect(target.latitude, target.longitude) {
        val from = state.position
        // A teleport or reset shouldn't animate across hundreds of meters of map.
        val big = abs(from.latitude - target.latitude) > 0.01 ||
            abs(from.longitude - target.longitude) > 0.01
        // 0.01 degrees is about 1.1 km of latitude.
        if (big) {
            state.position = target
            return@LaunchedEffect
        }
        val steps = 25 // 25 steps of 40 ms, about 1 s toward the new fix.
        for (i in 1..steps) {
            // f runs from 0.04 to exactly 1.0, so the marker always ends on the target.
            val f = i / steps.toFloat()
            state.position = LatLng(from.latitude + (target.latitude - from.latitude) * f,
                from.longitude + (target.longitude - from.longitude) * f)
            delay(40)
        }
    }
    return state
}

/**
 * Snaps a GPS point onto the route polyline: returns the nearest point on any segment
 * (perpendicular projection). Returns the raw point if the route has fewer than two points
 * or the nearest point is farther than [maxMeters].
 */
fun snapToPolyline(
    p: LatLng,
    route: List<LatLng>,
    maxMeters: Double = 30.0,
): LatLng {
    if (route.size < 2) return p
    var best = p
    var bestD = Double.MAX_VALUE
    for (i in 0 until route.size - 1) {
        val proj = projectOnSegment(p, route[i], route[i + 1])
        val d = metersBetween(p, proj)
        // Strict comparison keeps the earlier segment when two are equally close.
        if (d < bestD) {
            bestD = d
            best = proj
        }
    }
    // Snapping happens only within maxMeters (30 m by default), so a fix far off the route stays
    // where it was reported.
    return if (bestD <= maxMeters) best else p
}

/** Nearest point on segment a–b to p; planar in meters via local equirectangular scale. */
private fun projectOnSegment(p: LatLng, a: LatLng, b: LatLng): LatLng {
    val kLat = 111_320.0
    // Longitude degrees shrink with latitude. Near 41.6° this is about 83,200 m per degree,
    // against 111,320 m for latitude.
    val kLng = 111_320.0 * cos(Math.toRadians(a.latitude))
    val ax = 0.0
    val ay = 0.0
    val bx = (b.longitude - a.longitude) * kLng
    val by = (b.latitude - a.latitude) * kLat
    val px = (p.longitude - a.longitude) * kLng
    val py = (p.latitude - a.latitude) * kLat
    val vx = bx - ax
    val vy = by - ay
    val wx = px - ax
    val wy = py - ay
    val len2 = vx * vx + vy * vy
    // Clamping t keeps the result on the segment, so points beyond either end snap to that
    // endpoint. A zero-length segment yields a.
    val t = if (len2 == 0.0) 0.0 else ((wx * vx + wy * vy) / len2).coerceIn(0.0, 1.0)
    val qx = ax + t * vx
    val qy = ay + t * vy
    return LatLng(
        a.latitude + qy / kLat,
        a.longitude + qx / kLng,
    )
}

/** Distance between two points in meters via the same local equirectangular scale as above. */
private fun metersBetween(a: LatLng, b: LatLng): Double {
    val kLat = 111_320.0
    // The scale is taken at a's latitude, so swapping the arguments can change the result
    // slightly. snapToPolyline passes the raw fix first.
    val kLng = 111_320.0 * cos(Math.toRadians(a.latitude))
    val dx = (b.longitude - a.longitude) * kLng
    val dy = (b.latitude - a.latitude) * kLat
    return sqrt(dx * dx + dy * dy)
}

/** Decode a Google encoded polyline into LatLng points (returns empty for null/empty). */
fun decodePolyline(encoded: String?): List<LatLng> {
    if (encoded.isNullOrEmpty()) return emptyList()
    val poly = ArrayList<LatLng>()
    var index = 0
    var lat = 0
    var lng = 0
    // Each point needs a full latitude and longitude value, so a string that ends partway through
    // one throws from encoded[index++].
    while (index < encoded.length) {
        var result = 0
        var shift = 0
        var b: Int
        do {
            // Each character carries 5 data bits after subtracting 63; bit 0x20 means another
            // chunk follows, so values are read low chunk first.
            b = encoded[index++].code - 63
            result = result or ((b and 0x1f) shl shift)
            shift += 5
        } while (b >= 0x20)
        // Zigzag sign decoding: an odd result is negative, e.g. 3 gives -2 and 4 gives 2. Values
        // are deltas, so lat and lng accumulate across points.
        lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1
        result = 0
        shift = 0
        do {
            b = encoded[index++].code - 63
            result = result or ((b and 0x1f) shl shift)
            shift += 5
        } while (b >= 0x20)
        lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1
        // Coordinates are stored as integers at 1e-5 degree precision.
        poly.add(LatLng(lat / 1e5, lng / 1e5))
    }
    return poly
}

/** Pair nullable lat/lng to a maps LatLng (null when either is missing). */
fun latLngOrNull(lat: Double?, lng: Double?): LatLng? =
    if (lat != null && lng != null) LatLng(lat, lng) else null
