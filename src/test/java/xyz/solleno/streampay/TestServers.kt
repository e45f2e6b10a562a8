/*
 * Provides local servers for the app's network peers in Robolectric tests. ChainServer answers
 * algod and facilitator requests from one MockWebServer. SignalServer speaks just enough Engine.IO
 * and Socket.IO over a single WebSocket for SignalClient. Each start method binds its server and
 * writes the matching streampay system properties, so it should run before the app under test is
 * created. Server threads write to the recording lists while the test thread reads them, and
 * waitUntil lets main-looper work and background replies progress while a test polls.
 */
package xyz.solleno.streampay

import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, its clock included, until [done] holds; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline uses wall-clock time, while idleFor advances the looper's simulated clock by 50
    // ms on each pass, so delayed main-thread tasks also run.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Gives server and socket threads real time to deliver their replies.
        Thread.sleep(5)
    }
}

/**
 * algod and the x402 facilitator on 127.0.0.1:443 (the code keeps port 443), pointed at by the
 * streampay.algod_url and streampay.facilitator_url settings.
 */
class ChainServer(var feePayer: String?) : Dispatcher() {
    val server = MockWebServer()
    val submitted = CopyOnWriteArrayList<ByteArray>()
    var failAccounts = false

    fun start(): ChainServer {
        server.dispatcher = this
        // Port 443 is used because ConnectFragment builds its AlgodClient with port 443, whatever
        // the URL says.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        System.setProperty("streampay.algod_url", "http://127.0.0.1")
        System.setProperty("streampay.facilitator_url", "http://127.0.0.1:443")
        return this
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Query strings are dropped, so routing depends on the path alone.
        val path = request.path!!.substringBefore('?')
        return when {
            path == "/supported" -> json(
                if (feePayer == null) """{"x402Version1":{}}"""
                else """{"x402Version1":{"algorand:testnet":{"feePayer":"$feePayer"}}}"""
            )
            path == "/v2/transactions/params" -> json(
                """{"consensus-version":"future","fee":0,"genesis-hash":"SGO1GKSzyE7IEPItTxCByw9x8FmnrCDexi9/cOUJOiI=",""" +
                    """"genesis-id":"testnet-v1.0","last-round":1000,"min-fee":1000}"""
            )
            path == "/v2/transactions" -> {
                // Each body is kept raw, and the reply id counts submissions, so the first is TX1
                // and the second TX2.
                submitted.add(request.body.readByteArray())
                json("""{"txId":"TX${submitted.size}"}""")
            }
            // Echoes the requested address with 2500000 microAlgos and 1750000 units of asset
            // 10458941. When failAccounts is set, the request falls through to the 500 reply.
            path.startsWith("/v2/accounts/") && !failAccounts -> json(
                """{"address":"${path.substringAfterLast('/')}","amount":2500000,""" +
                    """"assets":[{"asset-id":10458941,"amount":1750000,"is-frozen":false}]}"""
            )
            else -> MockResponse().setResponseCode(500).setBody("""{"message":"algod down"}""")
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}

/**
 * A Socket.IO server (Engine.IO 4 over a WebSocket) as the signaling server, at
 * streampay.signal_url; it records the events that the app emits and emits the given ones.
 */
class SignalServer : WebSocketListener() {
    val server = MockWebServer()
    val received = CopyOnWriteArrayList<Pair<String, Any?>>()
    @Volatile var socket: WebSocket? = null
    @Volatile var closed = false

    fun start(): SignalServer {
        // Only one upgrade is queued, so the server accepts a single WebSocket connection; port 0
        // picks a free port.
        server.enqueue(MockResponse().withWebSocketUpgrade(this))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("streampay.signal_url", "http://127.0.0.1:${server.port}")
        return this
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        // An Engine.IO open packet with no upgrades keeps the client on this WebSocket.
        webSocket.send("""0{"sid":"e1","upgrades":[],"pingInterval":25000,"pingTimeout":20000,"maxPayload":1000000}""")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        when {
            // 40 namespace-connect packets get a connect reply. 42 event packets are stored as the
            // event name and first argument, and all other packets are ignored.
            text.startsWith("40") -> webSocket.send("""40{"sid":"s1"}""")
            text.startsWith("42") -> JSONArray(text.substring(2)).let { received.add(it.getString(0) to it.opt(1)) }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        closed = true
        // Answers the client's close so the socket finishes closing.
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        closed = true
    }

    fun emit(event: String, data: Any?) {
        // A null payload is sent as JSON null, which SignalClient hands to handlers as null.
        socket!!.send("42" + JSONArray().put(event).put(data ?: JSONObject.NULL))
    }

    /** The payload of the first [event] the app has emitted, once it has. */
    fun awaitEvent(event: String): Any? {
        waitUntil { received.any { it.first == event } }
        return received.first { it.first == event }.second
    }
}
