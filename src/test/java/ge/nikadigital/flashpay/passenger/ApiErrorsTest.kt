/*
 * Checks how Api maps HTTP outcomes to Api.Result, using a loopback HttpServer whose status and
 * body are set by answer before each call. The cases run in a single test in a fixed order,
 * because the last step stops the server to produce the offline result.
 */
package ge.nikadigital.flashpay.passenger

import com.sun.net.httpserver.HttpServer
import ge.nikadigital.flashpay.passenger.data.Api
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

/** How data/Api turns what a server answers into its result; this JVM's Api points at a server of the test's own. */
class ApiErrorsTest {
    @Test fun `error bodies, bodiless errors, undecodable success and no server map to their errors`() = runBlocking {
        // An error body's code, message and retry_after are passed through as they are.
        answer(429, """{"error":"მოიცადე","code":"too_many","retry_after":7}""")
        assertEquals(Api.Result.Err("too_many", "მოიცადე", 7), Api.me("t"))
        // An empty error message is replaced by a generic text, while the code is kept.
        answer(401, """{"error":"","code":"unauthorized"}""")
        assertEquals(Api.Result.Err("unauthorized", "სერვერი ვერ პასუხობს", null), Api.me("t"))
        // A bodiless 503 maps to server_error.
        answer(503, "")
        assertEquals(Api.Result.Err("server_error", "სერვერი ვერ პასუხობს", null), Api.me("t"))
        // A 200 whose body is not JSON maps to server_error with a different generic text.
        answer(200, "<html>")
        assertEquals(Api.Result.Err("server_error", "მოულოდნელი შეცდომა", null), Api.me("t"))
        // Unknown fields such as extra are ignored when decoding.
        answer(200, """{"name":"ნიკა","extra":1}""")
        assertEquals("ნიკა", (Api.me("t") as Api.Result.Ok).data.name)
        // With the server stopped, the connection fails and the result is offline.
        server.stop(0)
        assertEquals("offline", (Api.me("t") as Api.Result.Err).code)
    }

    companion object {
        private lateinit var server: HttpServer
        /**
         * These are volatile because the server's handler thread reads what the test thread
         * writes.
         */
        @Volatile private var status = 200
        @Volatile private var body = ""

        fun answer(code: Int, text: String) { status = code; body = text }

        @BeforeClass @JvmStatic fun start() {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { ex ->
                val bytes = body.toByteArray()
                // A length of -1 tells HttpServer there is no body, which is how the empty-body
                // case is sent.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            // flashpay.api points at this server only while Api.mapUrl is called. Afterwards it is
            // restored to its earlier value, or cleared if there was none.
            val before = System.getProperty("flashpay.api")
            System.setProperty("flashpay.api", "http://127.0.0.1:${server.address.port}/api/p")
            Api.mapUrl(0.0, 0.0, 0, 0, 0)
            if (before == null) System.clearProperty("flashpay.api") else System.setProperty("flashpay.api", before)
        }

        @AfterClass @JvmStatic fun stop() = server.stop(0)
    }
}
