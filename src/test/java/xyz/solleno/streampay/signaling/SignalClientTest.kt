/*
 * Tests SignalClient against SignalServer. One test exchanges events both ways over a real
 * WebSocket; the other connects to a port with no listener and expects waitForOpen to fail.
 */
package xyz.solleno.streampay.signaling

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.solleno.streampay.SignalServer
import xyz.solleno.streampay.waitUntil

@RunWith(RobolectricTestRunner::class)
class SignalClientTest {

    /**
     * Starting the server sets streampay.signal_url, which the first test reads back.
     */
    private val server = SignalServer().start()

    @After
    fun stop() = server.server.shutdown()

    @Test
    fun `wraps raw payloads, passes null as null, and fires once handlers once`() {
        val client = SignalClient(System.getProperty("streampay.signal_url")!!, OkHttpClient())
        client.connect("s1")
        // Handlers are registered after the connection opens and before the server emits anything.
        runBlocking { client.waitForOpen() }
        val every = CopyOnWriteArrayList<JSONObject?>()
        val once = CopyOnWriteArrayList<JSONObject?>()
        client.on("offer-candidate") { every.add(it) }
        client.once("offer-description") { once.add(it) }
        client.send("link", JSONObject().put("requestId", "s1"))
        client.send("answer-description", "v=0")
        assertEquals("s1", (server.awaitEvent("link") as JSONObject).getString("requestId"))
        assertEquals("v=0", server.awaitEvent("answer-description"))

        server.emit("offer-description", "sdp-1")
        server.emit("offer-description", "sdp-2")
        server.emit("offer-candidate", JSONObject().put("candidate", "c1"))
        server.emit("offer-candidate", null)
        // Handlers run one at a time in arrival order, so once both candidates arrive, both
        // descriptions have been handled.
        waitUntil { every.size == 2 }
        // The once handler saw only the first description, wrapped under _value because it was a
        // raw string.
        assertEquals("sdp-1", once.single()!!.getString("_value"))
        assertEquals("c1", every[0]!!.getString("candidate"))
        assertNull(every[1])
        client.close()
    }

    @Test
    fun `waitForOpen throws when the server cannot be reached`() {
        // Port 1 has no listener and reconnection is off, so the connect error fails waitForOpen.
        val client = SignalClient("http://127.0.0.1:1", OkHttpClient())
        client.connect("s1")
        assertThrows(IllegalStateException::class.java) { runBlocking { client.waitForOpen() } }
    }
}
