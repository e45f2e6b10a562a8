/*
 * Drives a whole stream session through MainActivity under Robolectric, with the fake signaling
 * and chain servers on one side and a local TCP socket standing in for the provider's end of the
 * data channel on the other. Each test first calls startSession, which enters a session id,
 * answers the app's offer request with a description and a host candidate, accepts the app's
 * connection, and sends the channel label. A background thread copies every line the app writes
 * into fromApp, and tests read those lines with nextFromApp. The stop method tears down the
 * activity before closing the socket and the servers.
 */
package xyz.solleno.streampay.ui

import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.algorand.algosdk.account.Account
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import xyz.solleno.streampay.ChainServer
import xyz.solleno.streampay.MainActivity
import xyz.solleno.streampay.R
import xyz.solleno.streampay.SignalServer
import xyz.solleno.streampay.waitUntil

/** A stream session run from the connect screen, with the provider's data channel on a local socket. */
@RunWith(RobolectricTestRunner::class)
class PlayerFragmentTest {

    private val chain = ChainServer(Account().address.toString()).start()
    private val signal = SignalServer().start()
    /**
     * A 20 ms accept timeout lets the test poll for the app's connection inside waitUntil instead
     * of blocking on it.
     */
    private val provider = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 20 }
    private var channel: Socket? = null
    /**
     * Set by the reader thread and read by the test thread; it turns true once the app closes its
     * end of the channel.
     */
    @Volatile private var channelEnded = false
    private val fromApp = LinkedBlockingQueue<String>()
    private val payTo = Account().address.toString()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @After
    fun stop() {
        // The finally block still closes the sockets and servers if tearing down the activity
        // throws.
        try {
            controller.pause().stop().destroy()
        } finally {
            channel?.close()
            provider.close()
            signal.server.shutdown()
            chain.server.shutdown()
        }
    }

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun startSession() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.requireViewById<TextView>(R.id.session_input).text = "session-1"
        activity.requireViewById<TextView>(R.id.btn_connect).performClick()

        // The offer is sent only after the app asks for it.
        signal.awaitEvent("request-offer")
        signal.emit("offer-description", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:1\r\n")
        signal.emit("offer-candidate", JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:1 1 tcp 2122260223 127.0.0.1 ${provider.localPort} typ host"))
        waitUntil { channel = try { provider.accept() } catch (e: SocketTimeoutException) { null }; channel != null }
        val socket = channel!!
        // forEachLine returns at end of stream, so channelEnded marks the moment the app closed
        // the channel.
        thread {
            socket.getInputStream().bufferedReader().forEachLine { fromApp.add(it) }
            channelEnded = true
        }
        // The first line on the channel is taken as its label, which the app logs as "DataChannel
        // received: payments".
        send("payments")
        waitUntil { text(R.id.stream_status_badge) == "Stream active" }
    }

    private fun send(line: String) = channel!!.getOutputStream().run { write("$line\n".toByteArray()); flush() }

    /**
     * With the default asset, 200000 is shown in the consent dialog as 0.2 USDC.
     */
    private fun request(index: Int, amount: String, asset: String = "10458941") = send(
        JSONObject().put("type", "segment:request").put("sessionId", "session-1").put("segmentIndex", index)
            .put("amount", amount).put("asset", asset).put("network", "algorand:testnet").put("payTo", payTo)
            .put("gatingMode", "partial-time").put("segmentDuration", 30).toString()
    )

    private fun nextFromApp(): JSONObject {
        // Once the queue is non-empty, take returns at once, because only the test thread removes
        // lines.
        waitUntil { fromApp.isNotEmpty() }
        return JSONObject(fromApp.take())
    }

    @Test
    fun `signals the provider and opens its data channel`() {
        startSession()
        val link = signal.awaitEvent("link") as JSONObject
        assertEquals("session-1", link.getString("requestId"))
        // A fresh WalletManager reloads the stored account, so its address matches the one the app
        // sent.
        assertEquals(xyz.solleno.streampay.wallet.WalletManager(activity).address, link.getString("wallet"))
        assertTrue((signal.awaitEvent("answer-description") as String).contains("m=video"))
        assertTrue((signal.awaitEvent("answer-candidate") as JSONObject).getString("candidate").contains("typ host"))
        val log = text(R.id.payment_log)
        listOf("WebSocket connected", "Video track received", "ICE connected", "DataChannel received: payments", "DataChannel open")
            .forEach { assertTrue(it, log.contains(it)) }
    }

    @Test
    fun `pays approved segments, then auto-pays within the budget cap`() {
        startSession()
        request(0, "200000")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("0.2 USDC per 30s segment", dialog.requireViewById<TextView>(R.id.consent_amount).text.toString())
        // A cap of 400000 covers two segments of 200000 each. A third would make the total 600000
        // and go over it.
        dialog.requireViewById<TextView>(R.id.consent_budget).text = "400000"
        dialog.requireViewById<TextView>(R.id.btn_approve).performClick()

        val payment = nextFromApp()
        assertEquals("segment:payment", payment.getString("type"))
        assertEquals(0, payment.getInt("segmentIndex"))
        val envelope = payment.getJSONObject("payload")
        assertEquals("x402-avm", envelope.getString("railId"))
        // The payload holds two transactions.
        assertEquals(2, envelope.getJSONObject("paymentPayload").getJSONArray("transactions").length())

        send(JSONObject().put("type", "segment:accepted").put("receipt", JSONObject().put("txId", "TXA")).toString())
        waitUntil { text(R.id.segments_paid) == "1 segments" }
        assertTrue(text(R.id.payment_log).contains("Receipt: txId=TXA"))

        // The second request comes while the first is still being built, and must count it
        request(1, "200000")
        // Segment 2 would bring the total from 400000 to 600000, above the cap, so only segment 1
        // is paid.
        request(2, "200000")
        assertEquals(1, nextFromApp().getInt("segmentIndex"))
        // 400000 base units show as 0.400000 USDC.
        waitUntil { text(R.id.total_spent) == "0.400000 USDC" }
        waitUntil { text(R.id.payment_log).contains("Budget exceeded!") }
        // The budget is exceeded, so no payment for segment 2 reaches the provider.
        assertTrue(fromApp.isEmpty())
    }

    @Test
    fun `a denial answers null, and the provider's other messages are logged`() {
        startSession()
        request(0, "500", asset = "777")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // An asset the app does not name is shown as ASA#<id>, with its amount in raw units.
        assertEquals("500 ASA#777 per 30s segment", dialog.requireViewById<TextView>(R.id.consent_amount).text.toString())
        dialog.requireViewById<TextView>(R.id.btn_deny).performClick()
        val denial = nextFromApp()
        // A denial still sends a reply, but with a null payload.
        assertTrue(denial.isNull("payload"))
        assertEquals("Payment denied", text(R.id.stream_status_badge))

        send("""{"type":"segment:key","segmentIndex":0}""")
        send("""{"type":"segment:rejected","reason":"bad signature"}""")
        send("""{"type":"stream:unknown"}""")
        send("{not json")
        // A segment request without an amount is logged with the JSON error text "No value for
        // amount".
        send("""{"type":"segment:request","segmentIndex":5}""")
        send("""{"type":"session:terminate"}""")
        // Lines arrive in order, so seeing the terminate message in the log means every earlier
        // message has been handled.
        waitUntil { text(R.id.payment_log).contains("Session terminated") }
        val log = text(R.id.payment_log)
        listOf("Decryption key for segment 0", "Rejected: bad signature", "Unknown: stream:unknown", "Parse error",
            "Parse error: No value for amount")
            .forEach { assertTrue(it, log.contains(it)) }
    }

    @Test
    fun `leaving the screen while a payment is built ends the session without a crash`() {
        startSession()
        val crashes = mutableListOf<Throwable>()
        // Collects any exception that would otherwise escape on the test thread, so a late
        // callback cannot fail the test somewhere else.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            request(0, "200000")
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().requireViewById<TextView>(R.id.btn_approve).performClick()
            // Back is pressed right after approving, while the payment for segment 0 is still
            // being built.
            activity.onBackPressedDispatcher.onBackPressed()
            val navController = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
            waitUntil { navController.currentDestination!!.id == R.id.connectFragment && channelEnded }
            // Another 500 ms gives any late work from the payment build time to run and possibly
            // throw.
            val settled = System.currentTimeMillis() + 500
            waitUntil { System.currentTimeMillis() > settled }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
    }

    @Test
    fun `disconnect closes the channel and the signaling and returns to the connect screen`() {
        startSession()
        activity.requireViewById<TextView>(R.id.btn_disconnect).performClick()
        val navController = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        waitUntil { navController.currentDestination!!.id == R.id.connectFragment }
        // Both the signaling socket and the provider's channel must close.
        waitUntil { signal.closed && channelEnded }
    }
}
