/*
 * Checks the map projection, polyline decoding and snapping, money formatting and the AppState
 * rules, as plain JUnit with no Robolectric runner. Each case feeds fixed numbers and compares the
 * result with values worked out by hand, so a changed constant or a change in rounding fails here.
 */
package ge.nikadigital.flashpay.passenger

import com.google.android.gms.maps.model.LatLng
import ge.nikadigital.flashpay.passenger.data.ClassQuote
import ge.nikadigital.flashpay.passenger.data.Mercator
import ge.nikadigital.flashpay.passenger.data.Quote
import ge.nikadigital.flashpay.passenger.ui.decodePolyline
import ge.nikadigital.flashpay.passenger.ui.gel
import ge.nikadigital.flashpay.passenger.ui.snapToPolyline
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The map, money and state rules that the jobs rest on. */
class RulesTest {
    @Test fun `shift moves the centre by pixels, wraps the longitude and clamps the latitude, and offset undoes it`() {
        // At zoom 16, a shift of 100 px in x and 50 px in y moves the centre west and north. The
        // offset back from the new centre must be the negated shift.
        val (lat, lng) = Mercator.shift(41.65, 41.63, 16, 100.0, 50.0)
        assertTrue("positive dx moves west", lng < 41.63)
        assertTrue("positive dy moves north", lat > 41.65)
        val (dx, dy) = Mercator.offset(41.65, 41.63, lat, lng, 16)
        assertEquals(-100.0, dx, 1e-6)
        assertEquals(-50.0, dy, 1e-6)
        // At zoom 0 the world is 256 px wide, so 256·2/360 px is 2°. A negative dx moves east, and
        // 179° + 2° wraps to −179°.
        assertEquals(-179.0, Mercator.shift(0.0, 179.0, 0, -256.0 * 2 / 360, 0.0).second, 1e-9)
        // A huge dy is clamped at the Mercator limit of about 85.05°, so the latitude stays
        // finite.
        val top = Mercator.shift(80.0, 0.0, 2, 0.0, 1e9).first
        assertTrue(top.isFinite() && top > 85.0 && top < 85.1)
        // At zoom 2 the world is 1024 px wide. From 170° to −170° the short way is 20° east, which
        // is 20·1024/360 px, not 340° west.
        assertEquals(20.0 * 1024 / 360, Mercator.offset(0.0, 170.0, 0.0, -170.0, 2).first, 1e-9)
    }

    @Test fun `polylines decode and a fix snaps onto the route only when near`() {
        val route = decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        assertEquals(listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)), route)
        assertTrue(decodePolyline(null).isEmpty() && decodePolyline("").isEmpty())
        val a = LatLng(41.6500, 41.6300)
        val b = LatLng(41.6500, 41.6400)
        // A point about 11 m north of the segment snaps onto it. A point 0.01° away, about 1.1 km,
        // is returned unchanged, and so is any point against a one-point route.
        val near = snapToPolyline(LatLng(41.65010, 41.6350), listOf(a, b))
        assertEquals(41.6500, near.latitude, 1e-9)
        assertEquals(41.6350, near.longitude, 1e-9)
        val far = LatLng(41.6600, 41.6350)
        assertEquals(far, snapToPolyline(far, listOf(a, b)))
        assertEquals(far, snapToPolyline(far, listOf(a)))
        // A point just past the end b snaps to b, so the projection stays within the segment.
        assertEquals(b.longitude, snapToPolyline(LatLng(41.6500, 41.6402), listOf(a, b)).longitude, 1e-9)
    }

    @Test fun `money shows whole lari bare and cents to two places`() {
        val before = Locale.getDefault()
        // Locale.ROOT keeps a point as the decimal separator, and the old default is restored even
        // if an assertion fails.
        Locale.setDefault(Locale.ROOT)
        try {
            // 12.001 rounds to 12 and shows with no decimals, 9.256 rounds to 9.26, and NaN shows
            // as 0.
            assertEquals("12", gel(12.001))
            assertEquals("9.26", gel(9.256))
            assertEquals("0", gel(Double.NaN))
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test fun `state rules for phone, code, name and the chosen class`() {
        assertEquals("+995555123456", AppState(phone = "555123456").fullPhone)
        assertTrue(AppState(phone = "555123456").phoneReady)
        // Exactly nine digits make the phone ready, so ten or eight digits do not.
        assertFalse(AppState(phone = "5551234567").phoneReady || AppState(phone = "55512345").phoneReady)
        assertTrue(AppState(code = "123456").codeReady)
        assertFalse(AppState(code = "12345").codeReady)
        assertTrue(AppState(name = "Al").nameReady)
        assertFalse(AppState(name = " a ").nameReady)
        val q = Quote(classes = listOf(ClassQuote("econom", price = 5.0), ClassQuote("comfort", price = 8.0)))
        assertEquals("comfort", AppState(quote = q, carClass = "comfort").chosenClass()?.id)
        // A class missing from the quote falls back to the first class, econom. With no quote
        // there is no class.
        assertEquals("econom", AppState(quote = q, carClass = "gone").chosenClass()?.id)
        assertNull(AppState().chosenClass())
        // A quote that has a price but no classes yields one econom class at that price.
        val one = Quote(price = 7.5).classesOrOne().single()
        assertEquals("econom" to 7.5, one.id to one.price)
        assertEquals(q.classes, q.classesOrOne())
    }
}
